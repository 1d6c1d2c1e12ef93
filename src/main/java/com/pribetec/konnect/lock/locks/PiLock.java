/*
 * Behaves exactly as EleLock, with the only difference set in its constructor.
 */
package com.pribetec.konnect.lock.locks;

import com.pribetec.konnect.ble.IBleAdapter;
import com.pribetec.konnect.events.EventManager;
import com.pribetec.konnect.lock.ILockInfoCallback;
import com.pribetec.konnect.lock.LockInfo;
import com.pribetec.konnect.logging.ILog;

/**
 * EleLock variant using the Pi service and characteristic UUIDs.
 */
public class PiLock extends EleLock {
    private static final String TAG = EleLock.class.getSimpleName();

    public PiLock(
            ILog logger,
            ILockInfoCallback lockInfoCallback,
            IBleAdapter bleAdapter,
            LockInfo lockInfo,
            EventManager eventManager) {
        super(logger, lockInfoCallback, bleAdapter, lockInfo, eventManager);

        // These run after the base constructors, replacing the Consts defaults before any connect;
        // the base uses them for every subscribe and write.
        serviceUuid = Consts.PiServiceUuid;
        characteristicWriteUuid = Consts.PiCharacteristicWriteUuid;
        characteristicNotifyUuid = Consts.PiCharacteristicNotifyUuid;
    }
}
