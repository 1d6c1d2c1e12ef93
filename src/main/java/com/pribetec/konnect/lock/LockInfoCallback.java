/*
 * Gives every ILockInfoCallback method an empty body, so a subclass can override only the
 * notifications it needs and the rest are ignored. LockManager calls its callback without a null
 * check, so an instance of this class fits wherever no feedback is wanted.
 */
package com.pribetec.konnect.lock;

import com.pribetec.konnect.lock.locks.LockOperation;
import com.pribetec.konnect.lock.locks.LockStep;

import java.util.List;

public class LockInfoCallback implements ILockInfoCallback {
    @Override
    public void onStartScan() {

    }

    @Override
    public void onStopScan() {

    }

    @Override
    public void onLockFound(LockInfo lockInfo) {

    }

    @Override
    public void onLockOpenResult(LockOpenResult lockOpenResult) {

    }

    @Override
    public void onLockClosed(long lockId, String message) {

    }

    @Override
    public void onSecondaryLockStatus(SecondaryLockStatusResult secondaryLockStatus) {
    }

    @Override
    public void onLockStatus(LockOperation operation, LockStep step, String message) {
    }

    @Override
    public void onLogsRetrieved(long id, List<LockLog> lockLogs) {
    }
}
