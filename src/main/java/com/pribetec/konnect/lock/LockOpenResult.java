/*
 * Collects the outcome of one open attempt for reporting. A Stopwatch started in the constructor
 * timestamps each recorded step and the total time. Either success or failed closes the attempt,
 * and success also reads battery and log values from a byte array. toJSON exports the public
 * results; the lock session and the originating request are kept but not serialized.
 */
package com.pribetec.konnect.lock;

import com.pribetec.konnect.events.LockSession;
import com.pribetec.konnect.lock.locks.LockStep;
import com.pribetec.konnect.utils.Stopwatch;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockOpenResult {
    public long id;
    public LockKeyChangeResult lockKeyChangeResult = LockKeyChangeResult.None;
    public boolean open;
    public String errorMessage;
    public List<DoorOpenStep> doorOpenSteps = new ArrayList<>();
    public int connectionAttempts;
    public long totalTime;
    private Stopwatch stopwatch;
    public int battery1Status;
    public int battery2Status;
    public int battery1Health;
    public int battery2Health;
    public int currentLogId;
    public LockSession lockSession;
    private LockOpenRequest lockOpenRequest;

    /**
     * The request must not be null. Its correlationId is reused when present; otherwise a random
     * UUID is used, and the last LockSession argument is true exactly in that generated case.
     */
    public LockOpenResult(long id, LockOpenRequest lockOpenRequest) {
        this.id = id;
        this.lockOpenRequest = lockOpenRequest;

        // create or take the correlationId that was passed in.
        String correlationId = UUID.randomUUID().toString();
        if (lockOpenRequest.correlationId != null) {
            correlationId = lockOpenRequest.correlationId;
        }

        this.lockSession = new LockSession(this.id, lockOpenRequest.doorId, correlationId, lockOpenRequest.correlationId == null);

        stopwatch = new Stopwatch();
    }

    /**
     * The result keeps open false and totalTime 0, since neither success nor failed is called.
     */
    public static LockOpenResult Error(long id, LockOpenRequest lockOpenRequest, String errorMessage) {
        LockOpenResult lockOpenResult = new LockOpenResult(id, lockOpenRequest);
        lockOpenResult.errorMessage = errorMessage;
        return lockOpenResult;
    }

    public void addDoorOpenStep(LockStep lockStep) {
        this.doorOpenSteps.add(new DoorOpenStep(lockStep, this.stopwatch.elapsedTime()));
    }

    public void success(byte[] data) {
        this.open = true;
        this.totalTime = this.stopwatch.elapsedTime();
        this.addDoorOpenStep(LockStep.OpenDoor);

        // Null or short data still leaves open true and the OpenDoor step recorded; only the
        // battery and log fields stay 0.
        if (data == null || data.length < 9) {
            return;
        }

        // Byte 0 is skipped, and the bytes are signed, so 0xC8 gives -56. Bytes 3 to 6 are read
        // big-endian, which is ByteBuffer's default: 00 00 01 02 gives currentLogId 258.
        this.battery1Status = data[1];
        this.battery2Status = data[2];
        ByteBuffer byteBuffer = ByteBuffer.wrap(Arrays.copyOfRange(data, 3, 7));
        this.currentLogId = byteBuffer.getInt();
        this.battery1Health = data[7];
        this.battery2Health = data[8];
    }

    /**
     * Unlike success, this adds no step.
     */
    public void failed(String message) {
        this.errorMessage = message;
        this.open = false;
        this.totalTime = this.stopwatch.elapsedTime();
    }

    public JSONObject toJSON() {
        JSONObject jsonResult = new JSONObject();

        try {
            jsonResult.put("id", this.id);
            jsonResult.put("lockKeyChangeResult", this.lockKeyChangeResult);
            jsonResult.put("open", this.open);
            // org.json drops a key whose value is null, so a successful result has no errorMessage
            // entry.
            jsonResult.put("errorMessage", this.errorMessage);
            jsonResult.put("connectionAttempts", this.connectionAttempts);
            jsonResult.put("totalTime", this.totalTime);

            jsonResult.put("battery1Status", this.battery1Status);
            jsonResult.put("battery2Status", this.battery2Status);
            jsonResult.put("battery1Health", this.battery1Health);
            jsonResult.put("battery2Health", this.battery2Health);
            jsonResult.put("currentLogId", this.currentLogId);

            JSONArray doorOperations = new JSONArray();
            for (DoorOpenStep item : this.doorOpenSteps) {
                doorOperations.put(item.toJSON());
            }

            jsonResult.put("doorOpenSteps", doorOperations);
        } catch(JSONException ex) {
            ex.printStackTrace();
        }

        return jsonResult;
    }
}
