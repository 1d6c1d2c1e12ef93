/*
 * Handles a lock that drops the connection once unlocked and advertises until it is closed again.
 * onNotification lets the base class act first and handles only what the base left. After sign-in
 * or a key change it sends open-door, or get-logs when reading logs. After the unlock it
 * disconnects and scans, and it parses log entries into lockLogs. When the scan finds the lock's
 * address, the callback reports the door closed and GetLogs reconnects, so the same sign-in chain
 * ends in a log request; the completion reply then schedules a disconnect.
 */
package com.pribetec.konnect.lock.locks;

import com.pribetec.konnect.ble.DeviceInfo;
import com.pribetec.konnect.ble.IBleAdapter;
import com.pribetec.konnect.ble.ScanOptions;
import com.pribetec.konnect.ble.ScanningCallback;
import com.pribetec.konnect.events.EventManager;
import com.pribetec.konnect.lock.ILockInfoCallback;
import com.pribetec.konnect.lock.LockInfo;
import com.pribetec.konnect.lock.LockLog;
import com.pribetec.konnect.logging.ILog;
import com.pribetec.konnect.utils.Container;
import com.pribetec.konnect.utils.ITask;
import com.pribetec.konnect.utils.LockUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class PeacockLock extends Lock {
    private static final String TAG = PeacockLock.class.getSimpleName();
    private ScanningCallback scanningCallback;

    public PeacockLock(
        ILog logger,
        ILockInfoCallback lockInfoCallback,
        IBleAdapter bleAdapter,
        LockInfo lockInfo,
        EventManager eventManager) {
        super(logger, lockInfoCallback, bleAdapter, lockInfo, eventManager);

        scanningCallback = new ScanningCallback() {
            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                // Only the lock's own address counts; finding it advertising again is treated as
                // the door having closed.
                if (deviceInfo.address.equals(lockInfo.deviceInfo.address)) {
                    bleAdapter.stopScan();
                    logger.debug(TAG, "Lock Closed");

                    if (eventManager != null) {
                        eventManager.addDoorLockedEvent(
                                lockOpenRequest.lockId,
                                lockOpenRequest.doorId,
                                null);
                    }

                    lockInfoCallback.onLockClosed(lockInfo.id, null);
                    GetLogs();
                }
            }
        };
    }

    /**
     * Starts a second connection with a fresh retry count; the GetLogs operation makes the sign-in
     * reply request logs instead of opening.
     */
    private void GetLogs() {
        lockOperation = LockOperation.GetLogs;
        lastMessageSent = null;
        retryCount = 0;
        bleDevice.connect(this);
    }

    @Override
    public boolean onNotification(byte[] data) {
        // Stays true only when the base class has already handled the notification.
        boolean retry = true;
        if (data == null || data.length == 0) {
            return false;
        }

        boolean handled = super.onNotification(data);
        if (!handled) {
            byte cmd = data[0];

            // Reached only when the base started no key change, and a completed key change
            // continues the same way.
            if (cmd == Consts.LOCK_RESULT_SIGNIN_OK || cmd == Consts.LOCK_RESULT_CHANGEKEY) {
                if (lockOperation == LockOperation.GetLogs) {
                    if (!sendCommand_GetLogs(Consts.LOCK_COMMAND_GET_LOGS)) {
                        disconnect();
                    }
                }
                else {
                    sendCommand_OpenDoor();
                }
            }
            else if (cmd == Consts.LOCK_RESULT_UNLOCKED) {
                // The base has already reported the unlock and set isOpen, so this disconnect is
                // not retried.
                bleDevice.disconnect(true);

                Runnable scanForLock = new Runnable() {
                    @Override
                    public void run() {
                        // when unlocked, Peacocks disconnect and start broadcasting, until they
                        // are closed again, so wait for it to close, then get the logs
                        logger.debug(TAG, "Scanning for Peacock Lock...");
                        ScanOptions scanOptions = new ScanOptions();
                        bleAdapter.startScan(scanOptions, scanningCallback);
                    }
                };

                Container.Resolve(ITask.class).scheduleTask(scanForLock, 500);
            }
            else if (cmd == Consts.LOCK_RESULT_GET_LOGS && data.length < 10) {
                logger.error(TAG, String.format("Log entry too short (%d bytes), ignoring", data.length));
            }
            else if (cmd == Consts.LOCK_RESULT_GET_LOGS) {
                LockLog log = new LockLog();
                log.eventId = data[1];
                log.logId = ByteBuffer.wrap(Arrays.copyOfRange(data, 2, 6)).getInt();
                log.userId = ByteBuffer.wrap(Arrays.copyOfRange(data, 6, 10)).getInt();
                // rawData keeps everything after the command byte, and these strings are what the
                // base passes to eventManager on completion.
                log.rawData = LockUtils.ByteArrayToString(Arrays.copyOfRange(data, 1, data.length));

                logger.debug(TAG, String.format("Log: %d", log.logId));

                lockLogs.add(log);
            }
            else if (cmd == Consts.LOCK_RESULT_GET_LOGS_COMPLETE || cmd == Consts.LOCK_RESULT_GET_LOGS_ERROR) {
                if (cmd == Consts.LOCK_RESULT_GET_LOGS_ERROR) {
                    logger.debug(TAG, "Error getting logs");
                }

                // The base onNotification has already reported the collected logs before this
                // disconnect is scheduled.
                Runnable disconnectLock = new Runnable() {
                    @Override
                    public void run() {
                        bleDevice.disconnect(true);
                    }
                };

                Container.Resolve(ITask.class).scheduleTask(disconnectLock, 250);
            }

            retry = false;
        }

        return retry;
    }

}
