/*
 * Records one step of a door-opening attempt with the time elapsed when that step was reached, and
 * turns the pair into JSON so a lock open result can report it.
 */
package com.pribetec.konnect.lock;

import com.pribetec.konnect.lock.locks.LockStep;

import org.json.JSONException;
import org.json.JSONObject;

public class DoorOpenStep {
    public LockStep lockStep;
    public long elapsedTime;

    public DoorOpenStep(LockStep lockStep, long elapsedTime) {
        this.lockStep = lockStep;
        this.elapsedTime = elapsedTime;
    }

    public JSONObject toJSON() {
        JSONObject jsonResult = new JSONObject();
        try {
            jsonResult.put("step", this.lockStep);
            jsonResult.put("elapsedTime", this.elapsedTime);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }

        return jsonResult;
    }
}
