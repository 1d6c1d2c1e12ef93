/*
 * Drives one BLE lock through connecting, subscribing to notifications, a random-number challenge
 * and an HMAC sign-in, with reconnects, and holds the state that subclasses build on. open()
 * resets the per-attempt state and connects. onDeviceStateChanged subscribes on Ready and
 * reconnects or gives up on Disconnected. notificationEnabled requests the random number, and
 * onNotification signs in, may change the key, and reports unlock, failure and log results through
 * lockInfoCallback and eventManager. Each sendMessage schedules a write plus a watchdog that
 * disconnects if no notification arrives, and PeacockLock sends its open-door and get-logs
 * commands when the base onNotification returns false.
 */
package com.pribetec.konnect.lock.locks;

import com.pribetec.konnect.ble.BleDeviceState;
import com.pribetec.konnect.ble.BleState;
import com.pribetec.konnect.ble.IBleAdapter;
import com.pribetec.konnect.ble.IBleDevice;
import com.pribetec.konnect.ble.IBleDeviceStateChangedCallback;
import com.pribetec.konnect.events.EventManager;
import com.pribetec.konnect.lock.ILockInfoCallback;
import com.pribetec.konnect.lock.LockInfo;
import com.pribetec.konnect.lock.LockKeyChangeResult;
import com.pribetec.konnect.lock.LockLog;
import com.pribetec.konnect.lock.LockOpenRequest;
import com.pribetec.konnect.lock.LockOpenResult;
import com.pribetec.konnect.logging.ILog;
import com.pribetec.konnect.utils.Container;
import com.pribetec.konnect.utils.ITask;
import com.pribetec.konnect.utils.LockUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public abstract class Lock implements IBleDeviceStateChangedCallback {
    private static final String TAG = Lock.class.getSimpleName();

    protected ILockInfoCallback lockInfoCallback;
    protected LockInfo lockInfo;
    protected ILog logger;
    protected List<LockLog> lockLogs;

    protected IBleAdapter bleAdapter;
    protected IBleDevice bleDevice;
    /**
     * Challenge copied from the lock's random-number reply and fed into the sign-in HMAC, so
     * sendCommand_SignIn needs it set first.
     */
    private byte[] randomNumber;
    /**
     * True once a sign-in failure has switched lockKey to newKey, so a second failure ends the
     * attempt instead of switching again.
     */
    private boolean usingPrevKey;
    /**
     * Key used for the sign-in HMAC; starts as the request key and becomes newKey after one
     * sign-in failure.
     */
    private String lockKey;

    protected LockOpenRequest lockOpenRequest;
    protected LockOpenResult lockOpenResult;
    protected LockOperation lockOperation;
    /**
     * Set by the first unlocked notification; it suppresses repeat unlock reports and stops
     * onDeviceStateChanged from reconnecting.
     */
    protected boolean isOpen;
    /**
     * Reconnects made in this operation, capped at 5 by onDeviceStateChanged and also used to
     * lengthen the delay in notificationEnabled.
     */
    protected int retryCount;
    protected EventManager eventManager;
    protected byte[] lastMessageSent;
    protected UUID serviceUuid = Consts.DefaultServiceUuid;
    protected UUID characteristicWriteUuid = Consts.DefaultCharacteristicWriteUuid;
    protected UUID characteristicNotifyUuid = Consts.DefaultCharacteristicNotifyUuid;
    /**
     * Id of the latest command awaiting a reply; onNotification nulls it and each sendMessage
     * replaces it, which is how a watchdog learns its command was answered or superseded.
     */
    private UUID messageId;

    public Lock(
        ILog logger,
        ILockInfoCallback lockInfoCallback,
        IBleAdapter bleAdapter,
        LockInfo lockInfo,
        EventManager eventManager) {
        lockOperation = LockOperation.Unknown;
        lockLogs = new ArrayList<>();
        this.logger = logger;
        this.lockInfoCallback = lockInfoCallback;
        this.bleAdapter = bleAdapter;
        this.lockInfo = lockInfo;
        this.eventManager = eventManager;
        // The device is looked up once by address and reused for every connect, write and
        // disconnect.
        this.bleDevice = bleAdapter.getDeviceByAddress(lockInfo.deviceInfo.address);
    }

    /**
     * Resets every per-attempt field because the same instance is reused; after the connect, the
     * BLE callbacks drive the rest.
     */
    public void open(LockOpenRequest lockOpenRequest) {
        lockLogs.clear();
        this.lockOpenRequest = lockOpenRequest;
        lastMessageSent = null;
        usingPrevKey = false;
        lockKey = lockOpenRequest.key;
        lockOperation = LockOperation.Open;

        logger.debug(TAG, String.format("Open lock %d", lockInfo.id));
        isOpen = false;
        retryCount = 0;
        lockOpenResult = new LockOpenResult(lockInfo.id, lockOpenRequest);
        lockInfoCallback.onLockStatus(lockOperation, LockStep.Connecting, "Open lock, connecting...");
        bleDevice.connect(this);
    }

    public void disconnect() {
        logger.debug(TAG, String.format("Disconnecting lock %d", lockInfo.id));
        // Clearing the operation first makes the Disconnected handler skip both retry and failure
        // reporting.
        lockOperation = LockOperation.Unknown;
        bleDevice.disconnect(true);
    }

    /**
     * Counts the attempt before scheduling, so the first retry reports (1/5) and reconnects after
     * 250 ms.
     */
    protected void retry() {
        retryCount++;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                logger.debug(
                        TAG,
                        String.format("Retry connect to lock %d, attemps %d of %d", lockInfo.id, retryCount, 5));
                lockInfoCallback.onLockStatus(lockOperation, LockStep.Connecting, String.format("Connecting (%d/%d)", retryCount, 5));
                bleDevice.connect(Lock.this);
            }
        };

        Container.Resolve(ITask.class).scheduleTask(runnable, 250);
    }

    /**
     * For example buildMessage(20, t) gives t followed by 19 bytes of 0x30, while a length of 1
     * gives a bare type header for callers to append a payload to.
     */
    protected byte[] buildMessage(int messageLength, int messageType) {
        byte[] message = new byte[messageLength];
        Arrays.fill(message, (byte) 0x30); // filling the array with all 0's
        message[0] = (byte) (messageType & 0xff);
        return message;
    }

    /**
     * Writes after delay ms and arms a 10-second watchdog; because every call replaces messageId,
     * only the watchdog of the most recent command can still fire.
     */
    protected void sendMessage(final LockStep lockStep, final byte[] message, int delay) {
        Runnable writeMessage = new Runnable() {
            @Override
            public void run() {
                lastMessageSent = message;
                lockInfoCallback.onLockStatus(lockOperation, lockStep, "Sending Command");
                bleDevice.write(message, serviceUuid, characteristicWriteUuid);
            }
        };

        Container.Resolve(ITask.class).scheduleTask(writeMessage, delay);
        messageId = UUID.randomUUID();
        // Captured as a string so the watchdog compares against this call's id even after
        // messageId moves on.
        final String currentMessageId = messageId.toString();
        Runnable responseWatchdog = new Runnable() {
            @Override
            public void run() {
                // If the same mesageId is still pending, then reset the connection
                if (messageId != null &&
                        currentMessageId.equals(messageId.toString()) &&
                        bleDevice != null &&
                        bleDevice.getBleDeviceState() == BleDeviceState.Ready) {
                    logger.error(TAG, String.format("No notification recieved for %s, disconnecting : id= %s", lockStep, currentMessageId));
                    lockInfoCallback.onLockStatus(lockOperation, lockStep, "Response not received, disconnecting");
                    // If the device then reports Disconnected, onDeviceStateChanged decides
                    // whether to reconnect.
                    bleDevice.disconnect();
                }
            }
        };

        // wait for message response, then consider it failed if no response
        Container.Resolve(ITask.class).scheduleTask(responseWatchdog, 10000);
    }

    protected void sendMessage(final LockStep lockStep, final byte[] message) {
        sendMessage(lockStep, message, 100);
    }

    @Override
    public void onDeviceStateChanged(BleDeviceState oldState, final BleDeviceState state) {
        logger.debug(TAG, String.format("onDeviceStateChanged from %s to %s", oldState, state));

        if (state == BleDeviceState.Ready) {
            if (lockOperation == LockOperation.Open) {
                lockOpenResult.addDoorOpenStep(LockStep.Connecting);
            }

            // Subscribing happens on every connection, and the command exchange continues from
            // notificationEnabled.
            bleDevice.registerNotify(serviceUuid, characteristicNotifyUuid);
        }
        else if (state == BleDeviceState.Disconnected) {
            // A drop after the unlock, or after the operation was set to Unknown by disconnect()
            // or a final sign-in failure, is ignored.
            if (!isOpen && lockOperation != LockOperation.Unknown) {
                // For example, a first drop with retryCount 0 records 1 connection attempt and
                // retry() raises the count to 1; a drop at retryCount 5, or with the adapter not
                // on, reports failure instead.
                if (retryCount < 5 &&
                        bleAdapter.getState() == BleState.On) {
                    lockOpenResult.connectionAttempts = retryCount + 1;
                    retry();
                }
                else {
                    logger.error(TAG, "Giving up connection attempts");

                    if (eventManager != null) {
                        eventManager.addDoorConnectFailureEvent(
                                lockOpenRequest.lockId,
                                lockOpenRequest.doorId,
                                "Unable to connect to lock");
                    }

                    lockOpenResult.failed("Unable to connect to lock");
                    lockInfoCallback.onLockOpenResult(lockOpenResult);
                }
            }
        }
   }

    @Override
    public void notificationEnabled(UUID serviceUUID, UUID characteristicUUID) {
        if (lockOperation == LockOperation.Open) {
            lockOpenResult.addDoorOpenStep(LockStep.NotificationSubscribe);
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                sendCommand_GetRandomNumber();
            }
        };

        // The delay grows with reconnects: 1 ms on the first connection and 601 ms after three
        // retries.
        Container.Resolve(ITask.class).scheduleTask(runnable, retryCount * 200 + 1);
    }

    /**
     * Dispatches on the first byte. It returns true only where it has already sent the follow-up
     * (reconnecting with newKey, or sending the change-key command); PeacockLock acts itself only
     * on false.
     */
    @Override
    public boolean onNotification(byte[] data) {
        boolean retry = false;
        if (data == null || data.length == 0) {
            logger.error(TAG, "Empty notification received");
            return retry;
        }

        byte cmd = data[0];
        // Any reply cancels the pending watchdog, whichever command it answers.
        messageId = null;

        if (cmd == Consts.LOCK_RESULT_GETRANDOMNUMBER) {
            if (lockOperation == LockOperation.Open) {
                lockOpenResult.addDoorOpenStep(LockStep.GetRandomNumber);
            }

            // The challenge is bytes 2 to 11, so at least 12 bytes are needed; a 20-byte reply
            // yields data[2..11].
            if (data.length < 12) {
                logger.error(TAG, String.format("Random number response too short (%d bytes), disconnecting", data.length));
                bleDevice.disconnect();
            }
            else {
                // save the next 10 bytes as the random number
                randomNumber = new byte[10];
                System.arraycopy(data, 2, randomNumber, 0, 10);
                sendCommand_SignIn();
            }
        }
        else if (cmd == Consts.LOCK_RESULT_SIGNIN_FAIL) {
            // Only one fallback per attempt: switch to newKey, drop both new-key fields so no
            // change is attempted, and disconnect with the operation still set, so the
            // Disconnected handler reconnects and signs in with the switched key.
            if (!isOpen && !usingPrevKey && lockOpenRequest.newKey != null) {
                logger.debug(TAG, "Sign in failed - trying previous key");
                lockKey = lockOpenRequest.newKey;
                usingPrevKey = true;
                lockOpenRequest.newKey = null;
                lockOpenRequest.newKeyEncrypted = null;
                bleDevice.disconnect(true);
                retry = true;
            }
            else {
                logger.debug(TAG, "Sign in failed");
                lockOpenResult.failed("Sign in failed");
                lockInfoCallback.onLockOpenResult(lockOpenResult);
                // Cleared before disconnecting so the drop is not retried.
                lockOperation = LockOperation.Unknown;
                bleDevice.disconnect(true);
            }
        }
        else if (cmd == Consts.LOCK_RESULT_SIGNIN_OK &&
                !usingPrevKey &&
                lockOpenRequest.newKey != null) {
            // Sign-in with the original key succeeded while a new key is pending, so the key
            // change runs before anything else.
            if (eventManager != null) {
                eventManager.addAccessKeyChangeInitiatedEvent(lockOpenRequest.lockId);
            }

            sendCommand_ChangeKey();
            retry = true;
        }
        else if (cmd == Consts.LOCK_RESULT_SIGNIN_OK && usingPrevKey) {
            // Signing in with newKey shows the lock already holds it; false is returned so the
            // caller continues.
            lockOpenResult.lockKeyChangeResult = LockKeyChangeResult.AlreadyChanged;
        }
        else if (cmd == Consts.LOCK_RESULT_CHANGEKEY) {
            logger.debug(TAG, "Key Changed");
            if (eventManager != null) {
                eventManager.addAccessKeyChangedEvent(lockOpenRequest.lockId, lockOpenRequest.key);
            }

            lockOpenResult.lockKeyChangeResult = LockKeyChangeResult.Ok;
            // Makes newKey the request's key and clears the pending change.
            lockOpenRequest.key = lockOpenRequest.newKey;
            lockOpenRequest.newKey = null;
            lockOpenRequest.newKeyEncrypted = null;
        }
        else if (cmd == Consts.LOCK_RESULT_CHANGEKEY_FAILED) {
            logger.debug(TAG, "Key Change Failed");
            if (eventManager != null) {
                eventManager.addAccessKeyChangeFailedEvent(lockOpenRequest.lockId);
            }

            lockOpenResult.failed("Key change failed");
            lockOpenResult.lockKeyChangeResult = LockKeyChangeResult.Failed;
            lockInfoCallback.onLockOpenResult(lockOpenResult);
            // Ends the operation so a later disconnect is not retried.
            lockOperation = LockOperation.Unknown;
        }
        else if (!isOpen && cmd == Consts.LOCK_RESULT_UNLOCKED) {
            isOpen = true;
            logger.debug(TAG, "Door Unlocked");
            lockOpenResult.success(data);
            if (eventManager != null) {
                eventManager.addDoorUnlockedEvent(
                        lockInfo.id,
                        lockOpenRequest.doorId,
                        lockOpenResult,
                        lockInfo.firmwareVersion.toString(),
                        0);
            }

            lockInfoCallback.onLockOpenResult(lockOpenResult);
        }
        else if (cmd == Consts.LOCK_RESULT_GET_LOGS_COMPLETE) {
            // lockLogs is filled by the subclass as entries arrive; this branch only hands them
            // on.
            if (eventManager == null) {
                // if no event manager, just return the LockLog objects
                lockInfoCallback.onLogsRetrieved(lockInfo.id, lockLogs);
            } else {
                // if there is an event manager, pass the raw data for the logs to it
                List<String> rawLogs = new ArrayList<>();
                for (LockLog logEntry : lockLogs) {
                    rawLogs.add(logEntry.rawData);
                }
                eventManager.addLockLogs(
                        lockInfo.id,
                        lockOpenRequest.doorId,
                        rawLogs.toArray(new String[0]));
            }
        }

        return retry;
    }

    protected void sendCommand_GetRandomNumber() {
        logger.debug(TAG, "Get Random Number");
        byte[] message = buildMessage(20, Consts.LOCK_COMMAND_GETRANDOMNUMBER);
        sendMessage(LockStep.GetRandomNumber, message);
    }

    protected void sendCommand_SignIn() {
        logger.debug(TAG, "Sign In");

        // The sign-in message is 20 bytes: the user id as 4 big-endian bytes, then the first 16
        // bytes of the HMAC built from randomNumber and lockKey.
        byte[] userIdbytes = ByteBuffer.allocate(4).putInt(lockOpenRequest.userId).array();
        byte[] hashRaw = LockUtils.createHmac(randomNumber, LockUtils.toByteArray(lockKey));

        // trim to 16 bytes
        byte[] hash = new byte[16];
        // createHmac must return at least 16 bytes or this copy throws.
        System.arraycopy(hashRaw, 0, hash, 0, 16);

        byte[] message = LockUtils.concatByteArrays(userIdbytes, hash);
        sendMessage(LockStep.SignIn, message);
    }

    protected void sendCommand_ChangeKey() {
        logger.debug(TAG, "Change Key");
        byte[] cmd = buildMessage(1, Consts.LOCK_COMMAND_CHANGEKEY);
        // The payload is the request's already-encrypted new key, appended to a one-byte command
        // header.
        byte[] payload = LockUtils.toByteArray(lockOpenRequest.newKeyEncrypted);
        byte[] message = LockUtils.concatByteArrays(cmd, payload);
        sendMessage(LockStep.ChangeKey, message);
    }

    protected void sendCommand_OpenDoor() {
        logger.debug(TAG, "Open Door");
        byte[] message = buildMessage(20, Consts.LOCK_COMMAND_OPEN);
        sendMessage(LockStep.OpenDoor, message);
    }

    /**
     * Requests logs from lastKnownLogId up to the lock's currentLogId and returns whether a
     * command was sent, so the caller can disconnect when nothing is fetched.
     */
    protected boolean sendCommand_GetLogs(int logTypeCmd) {
        lockLogs.clear();
        boolean logsSent = false;
        int startEvent = lockOpenRequest.lastKnownLogId;
        int endEvent = lockOpenResult.currentLogId;

        if (startEvent < 0) {
            // negative start - don't get any logs
        } else if (startEvent == endEvent) {
            // if they are the same, don't retreive any logs
        } else {
            // A start past the end restarts from 0; start 40 with end 25 fetches 25 entries from
            // 0.
            if (startEvent > endEvent) {
                startEvent = 0;
            }

            int count = endEvent - startEvent;
            logger.debug(TAG, String.format("Get Logs from %d to %d (%d)", startEvent, endEvent, count));
            byte[] cmd = buildMessage(1, logTypeCmd);
            byte[] startEventBytes = ByteBuffer.allocate(4).putInt(startEvent).array();
            // The message is the type byte, the start as 4 big-endian bytes and the count low byte
            // first; start 10 and end 25 give [type, 0, 0, 0, 10, 15, 0]. A count above 65535
            // keeps only its low 16 bits.
            byte[] countBytes = new byte[] {
                    (byte) (count & 0xFF),
                    (byte) ((count >> 8) & 0xFF) };

            byte[] message = LockUtils.concatByteArrays(cmd, startEventBytes);
            message = LockUtils.concatByteArrays(message, countBytes);
            sendMessage(LockStep.GetLogs, message);
            logsSent = true;
        }

        return logsSent;
    }
}
