/*
 * Adds to EleLock a request asking the lock to enter bootloader mode and inherits the whole open
 * flow and notification handling unchanged. The request goes through the same buildMessage and
 * sendMessage path as the status queries, with the same first argument, and is recorded under the
 * BootLoaderMode step.
 */
package com.pribetec.konnect.lock.locks;

import com.pribetec.konnect.ble.IBleAdapter;
import com.pribetec.konnect.events.EventManager;
import com.pribetec.konnect.lock.ILockInfoCallback;
import com.pribetec.konnect.lock.LockInfo;
import com.pribetec.konnect.logging.ILog;

public class ElelockWithBootloader extends EleLock {
    private static final String TAG = EleLock.class.getSimpleName();

    public ElelockWithBootloader(ILog logger,
                                 ILockInfoCallback lockInfoCallback,
                                 IBleAdapter bleAdapter,
                                 LockInfo lockInfo,
                                 EventManager eventManager) {
        super(logger, lockInfoCallback, bleAdapter, lockInfo, eventManager);
    }

    protected void sendCommand_EnterBootloaderMode () {
        logger.debug(TAG, "sendCommand_EnterBootloaderMode");
        byte[] cmdBytes = buildMessage(0x14, Consts.LOCK_COMMAND_OPEN_BOOTLOADERMODE);
        sendMessage(LockStep.BootLoaderMode, cmdBytes);
    }
}
