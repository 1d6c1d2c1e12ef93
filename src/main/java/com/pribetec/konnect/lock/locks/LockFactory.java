/*
 * Chooses the Lock subclass that matches lockInfo.lockType and passes every constructor argument
 * through unchanged.
 */
package com.pribetec.konnect.lock.locks;

import com.pribetec.konnect.ble.IBleAdapter;
import com.pribetec.konnect.events.EventManager;
import com.pribetec.konnect.lock.ILockInfoCallback;
import com.pribetec.konnect.lock.LockInfo;
import com.pribetec.konnect.logging.ILog;

public class LockFactory {

    public static Lock Create(
            ILog logger,
            ILockInfoCallback lockInfoCallback,
            IBleAdapter bleAdapter,
            LockInfo lockInfo,
            EventManager eventManager) {
        Lock lock = null;
        switch (lockInfo.lockType) {
            case Pi:
                lock = new PiLock(
                        logger,
                        lockInfoCallback,
                        bleAdapter,
                        lockInfo,
                        eventManager);
                break;

            case Peacock:
                lock = new PeacockLock(
                        logger,
                        lockInfoCallback,
                        bleAdapter,
                        lockInfo,
                        eventManager);
                break;

            case Elelock:
                lock = new EleLock(
                        logger,
                        lockInfoCallback,
                        bleAdapter,
                        lockInfo,
                        eventManager);
                break;

            case ElelockWithBootloader:
                lock = new ElelockWithBootloader(
                        logger,
                        lockInfoCallback,
                        bleAdapter,
                        lockInfo,
                        eventManager);
                break;
        }

        // Stays null for any lock type outside the four handled cases, so callers must check the
        // result.
        return lock;
    }
}
