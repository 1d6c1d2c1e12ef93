/*
 * Drives a lock through its open sequence by reacting to notifications: each recognised result
 * byte triggers the next command, so progress is held in inherited fields such as lockOperation,
 * isOpen, retryCount, lockOpenResult and lockLogs rather than in a call chain. After unlock it
 * reads secondary lock status, then timed logs, then polls lock status until the lock reports
 * locked. At that point it records the event, informs the callback and disconnects. A disconnect
 * while open switches to door-status checking with a bounded number of reconnects.
 */
package com.pribetec.konnect.lock.locks;

import com.pribetec.konnect.ble.BleDeviceState;
import com.pribetec.konnect.ble.BleState;
import com.pribetec.konnect.ble.IBleAdapter;
import com.pribetec.konnect.events.EventManager;
import com.pribetec.konnect.lock.ILockInfoCallback;
import com.pribetec.konnect.lock.LockInfo;
import com.pribetec.konnect.lock.LockLog;
import com.pribetec.konnect.lock.SecondaryLockStatus;
import com.pribetec.konnect.lock.SecondaryLockStatusResult;
import com.pribetec.konnect.logging.ILog;
import com.pribetec.konnect.utils.LockUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Notification-driven open flow:
 * onNotify(SignInOk)
 * sendCommand_SetTime()
 * onNotify(SetTime)
 * sendCommand_OpenDoor()
 * onNotify(Unlocked)
 * sendCommand_GetSecondaryLockStatus()
 * onNotify(GetSecondaryLockStatus)
 * sendCommand_GetLogs()
 * onNotify(GetLogsComplete)
 * sendCommand_GetLockStatus()
 * onNotify(Locked)
 */
public class EleLock extends Lock {
    private static final String TAG = EleLock.class.getSimpleName();

    public EleLock(ILog logger,
                   ILockInfoCallback lockInfoCallback,
                   IBleAdapter bleAdapter,
                   LockInfo lockInfo,
                   EventManager eventManager) {
        super(logger, lockInfoCallback, bleAdapter, lockInfo, eventManager);
    }

    @Override
    public void onDeviceStateChanged(BleDeviceState oldState, BleDeviceState state) {
        // Base handling runs first. The checks below then act only while the door is considered
        // open.
        super.onDeviceStateChanged(oldState, state);

        if (state == BleDeviceState.Ready && isOpen && lockOperation == LockOperation.CheckDoorStatus) {
            // A successful reconnect in check mode resets the counter, so each later disconnect
            // gets a fresh five attempts.
            retryCount = 0;
        } else if (state == BleDeviceState.Disconnected && isOpen) {

            // A disconnect after opening switches to checking the door status,
            // reconnecting up to 5 times while Bluetooth is on before assuming the door is closed
            if (lockOperation == LockOperation.Open) {
                lockOperation = LockOperation.CheckDoorStatus;
                retryCount = 0;
            }

            if (lockOperation == LockOperation.CheckDoorStatus) {
                BleState bleState = bleAdapter.getState();
                // With Bluetooth on and, for example, retryCount 2, a reconnect is tried. With
                // retryCount 5 or Bluetooth in any other state, the door is reported closed with
                // the reason text.
                if (retryCount < 5 && bleState == BleState.On) {
                    retry();
                } else {
                    logger.error(TAG, "Giving up connection attempts - assume door is now closed, BleState: " + bleState.toString());

                    String forceCloseReason = "Lost connection with lock, BleState: " + bleState.toString();
                    if (eventManager != null) {
                        eventManager.addDoorLockedEvent(lockOpenRequest.lockId, lockOpenRequest.doorId, forceCloseReason);
                    }
                    lockInfoCallback.onLockClosed(lockInfo.id, forceCloseReason);
                }
            }
        }
    }

    @Override
    public boolean onNotification(byte[] data) {

        // Returns true only when the base class handled the message; results processed here return
        // false.
        boolean baseHandled = super.onNotification(data);

        boolean baseMessage = true;
        if (!baseHandled) {
            baseMessage = false;

            // The first byte selects the result, so data must hold at least one byte.
            byte command = data[0];
            // A key-change result is treated the same as a successful sign-in.
            if (command == Consts.LOCK_RESULT_SIGNIN_OK || command == Consts.LOCK_RESULT_CHANGEKEY) {
                // Success path: in situations where we are checking door state - don't open it again
                if (lockOperation == LockOperation.CheckDoorStatus) {
                    // In check mode the door is only queried, never opened again.
                    sendCommand_GetLockStatus();
                } else {
                    lockOpenResult.addDoorOpenStep(LockStep.SignIn);
                    sendCommand_SetTime();
                }
            } else if (command == Consts.LOCK_RESULT_SET_TIME) {
                lockOpenResult.addDoorOpenStep(LockStep.SetTime);
                sendCommand_OpenDoor();

            }else if (command == Consts.LOCK_RESULT_UNLOCKED) {
                    sendCommand_GetSecondaryLockStatus();
                } else if (command == Consts.LOCK_RESULT_GETSECONDARY_LOCKSTATUS) {
                    // Index 1 holds the count. A negative count byte fails both checks below, so
                    // no entries are read.
                    int numberOfSecondaryLocks = data.length > 1 ? data[1] : 0;
                    logger.debug(TAG, String.format("# of secondary locks %d", numberOfSecondaryLocks));
                    // Each entry is 6 bytes after two header bytes. For example, a 14-byte
                    // notification holds (14-2)/6 = 2 entries, so a claimed count of 3 is clamped
                    // to 2.
                    int availableSecondaryLocks = Math.max(0, (data.length - 2) / 6);
                    if (numberOfSecondaryLocks > availableSecondaryLocks) {
                        logger.error(TAG, String.format("Secondary lock status holds %d entries, expected %d", availableSecondaryLocks, numberOfSecondaryLocks));
                        numberOfSecondaryLocks = availableSecondaryLocks;
                    }
                    if (numberOfSecondaryLocks > 0) {
                        // Each secondary lock takes 6 bytes, starting after the count byte
                        SecondaryLockStatusResult secondaryLockStatusResult = new SecondaryLockStatusResult();
                        secondaryLockStatusResult.id = lockInfo.id;
                        for (int n=0;n<numberOfSecondaryLocks; n++) {
                            // Entry 0 spans bytes 2 to 7, entry 1 spans bytes 8 to 13, and so on.
                            int offset = 2 + (n * 6);
                            byte[] secondaryLockData = Arrays.copyOfRange(data, offset, (offset + 6));
                            SecondaryLockStatus secondaryLockStatus = new SecondaryLockStatus(secondaryLockData);
                            secondaryLockStatusResult.secondaryLocksStatus.add(secondaryLockStatus);

                            if (eventManager != null) {
                                eventManager.addSecondaryLockStatus(lockInfo.id, secondaryLockStatus.lockId, lockOpenRequest.doorId, secondaryLockStatus.batteryStatus, lockOpenResult.totalTime);
                            }
                        }
                        // The callback fires only when at least one entry was parsed.
                        lockInfoCallback.onSecondaryLockStatus(secondaryLockStatusResult);
                    }

                    // Try to request the timed logs
                    if (sendCommand_GetLogs(Consts.LOCK_COMMAND_GET_LOGS_TIMED)) {
                        // Don't send anything - the log notifications below drive the next step
                    } else {
                        // No logs requested: after secondary status, request lock status
                        sendCommand_GetLockStatus();
                    }
                } else if (command == Consts.LOCK_RESULT_GET_LOGS_COMPLETE || command == Consts.LOCK_RESULT_GET_LOGS_ERROR) {

                    if (command == Consts.LOCK_RESULT_GET_LOGS_ERROR) {
                        logger.debug(TAG, "Error getting logs");
                    }

                    // After logs, request lock status
                    sendCommand_GetLockStatus();

                } else if (command == Consts.LOCK_RESULT_LOCKED) {
                    // Locking ends the operation. isOpen is cleared before the disconnect below,
                    // so the resulting Disconnected state skips the reconnect branch in
                    // onDeviceStateChanged.
                    lockOperation = LockOperation.Unknown; // No operation
                    isOpen = false;
                    if (eventManager != null) {
                        eventManager.addDoorLockedEvent(lockInfo.id, lockOpenRequest.doorId, null);
                    }
                    lockInfoCallback.onLockClosed(lockInfo.id, null);
                    bleDevice.disconnect(true);
                } else if (isOpen && command == Consts.LOCK_RESULT_STATUS_OPEN) {
                    // Door still open: poll the status again
                    sendCommand_GetLockStatus();
                } else if (command == Consts.LOCK_RESULT_GET_LOGS_TIMED && data.length < 14) {
                    // This check must precede the parsing branch, because parsing reads up to byte
                    // 13; short entries are logged and dropped.
                    logger.error(TAG, String.format("Log entry too short: %d bytes", data.length));
                } else if (command == Consts.LOCK_RESULT_GET_LOGS_TIMED) {
                    // Layout: event id, log id, user id, unix time (big-endian ints)
                    LockLog lockLog = new LockLog();
                    // The event id is a single signed byte. The next three fields are 4-byte ints,
                    // which ByteBuffer reads big-endian by default.
                    lockLog.eventId = data[1];
                    lockLog.logId = ByteBuffer.wrap(Arrays.copyOfRange(data, 2, 6)).getInt();
                    lockLog.userId = ByteBuffer.wrap(Arrays.copyOfRange(data, 6, 10)).getInt();
                    lockLog.unixTime = ByteBuffer.wrap(Arrays.copyOfRange(data, 10, 14)).getInt();

                    // The raw copy holds every byte after the command byte, including any beyond
                    // the 14 that are parsed.
                    byte[] rawLog = new byte[data.length-1];
                    System.arraycopy(data, 1, rawLog, 0, data.length-1);
                    lockLog.rawData = LockUtils.ByteArrayToString(rawLog);

                    logger.debug(TAG, String.format("Log: %d", lockLog.logId));
                    // Entries accumulate across separate notifications until a completion or error
                    // result arrives.
                    lockLogs.add(lockLog);
                }
            }

            return baseMessage;
        }

        protected void sendCommand_GetLockStatus () {
            logger.debug(TAG, "Get Lock Status");
            byte[] cmdBytes = buildMessage(0x14, Consts.LOCK_COMMAND_GETSTATUS);
            // Passes 2000 as an extra argument that the other sends here omit. This request is
            // reached from check mode, after logs, after a failed log request, and on each
            // still-open reply.
            sendMessage(LockStep.GetStatus, cmdBytes, 2000);
        }

        protected void sendCommand_GetSecondaryLockStatus () {
            logger.debug(TAG, "Get Secondary Status");
            byte[] cmdBytes = buildMessage(0x14, Consts.LOCK_COMMAND_GETSECONDARY_LOCKSTATUS);
            sendMessage(LockStep.GetSecondaryLockStatus, cmdBytes);
        }

        protected void sendCommand_SetTime () {
            logger.debug(TAG, "Setting time");

            // Current unix time in seconds, appended as 4 big-endian bytes
            int unixTime = (int) (System.currentTimeMillis() / 1000L);
            // Writes the time big-endian, so a value of 258 becomes the bytes 00 00 01 02.
            final byte[] timeBytes = ByteBuffer.allocate(4).putInt(unixTime).array();

            byte[] cmdBytes = buildMessage(0x01, Consts.LOCK_COMMAND_SET_TIME);

            // The four time bytes follow the built command message.
            byte[] sendBytes = LockUtils.concatByteArrays(cmdBytes, timeBytes);
            sendMessage(LockStep.SetTime, sendBytes);
        }
    }
