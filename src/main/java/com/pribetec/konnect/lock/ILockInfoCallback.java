/*
 * Listener contract through which the lock layer reports back to its caller: LockManager forwards
 * scan start, scan stop and each newly created lock here, and reports an open request for an
 * unknown lock through onLockOpenResult.
 */
package com.pribetec.konnect.lock;

import com.pribetec.konnect.lock.locks.LockOperation;
import com.pribetec.konnect.lock.locks.LockStep;

import java.util.List;

public interface ILockInfoCallback {
    /*
     * Used to get feedback from the LockManager.
     */

    void onStartScan();

    void onStopScan();

    void onLockFound(LockInfo lockInfo);

    void onLockOpenResult(LockOpenResult lockOpenResult);

    void onLockClosed(long lockId, String message);

    void onSecondaryLockStatus(SecondaryLockStatusResult secondaryLockStatus);

    void onLockStatus(LockOperation operation, LockStep step, String message);

    void onLogsRetrieved(long id, List<LockLog> logs);
}
