/*
 * Finds locks over Bluetooth and routes commands to them. A scan through IBleAdapter reports each
 * device to the scan callback, which builds a LockInfo, asks LockFactory for a Lock and stores it
 * under the lock id; open and disconnect calls later look locks up in that map. Each new scan
 * disconnects and forgets every known lock, so a lock must be found again by a scan before it can
 * be opened. The event manager is optional, and every use of it is null-checked.
 */
package com.pribetec.konnect.lock;

import com.pribetec.konnect.ble.DeviceInfo;
import com.pribetec.konnect.ble.IBleAdapter;
import com.pribetec.konnect.ble.ScanOptions;
import com.pribetec.konnect.ble.ScanningCallback;
import com.pribetec.konnect.events.EventManager;
import com.pribetec.konnect.lock.locks.Lock;
import com.pribetec.konnect.lock.locks.LockFactory;
import com.pribetec.konnect.logging.ILog;
import com.pribetec.konnect.utils.AndroidTask;
import com.pribetec.konnect.utils.Container;
import com.pribetec.konnect.utils.ITask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LockManager {
    private static final String TAG = LockManager.class.getSimpleName();
    private ILog logger;
    /**
     * Filled only by the scan callback and emptied by startScan; its keys are LockInfo ids and are
     * never 0.
     */
    private Map<Long, Lock> locks = new HashMap<Long, Lock>();
    private ScanningCallback scanCallback;
    private IBleAdapter bleAdapter;
    private ILockInfoCallback lockInfoCallback;
    private EventManager eventManager;

    public LockManager(final ILog logger,
                       final ILockInfoCallback lockInfoCallback,
                       final IBleAdapter bleAdapter,
                       final EventManager eventManager) {

        this.logger = logger;
        this.lockInfoCallback = lockInfoCallback;
        this.bleAdapter = bleAdapter;
        this.eventManager = eventManager;

        Container.Register(ITask.class, AndroidTask.class);

        this.scanCallback = new ScanningCallback() {
            @Override
            public void onStart() {
                lockInfoCallback.onStartScan();
            }

            @Override
            public void onStop() {
                lockInfoCallback.onStopScan();
            }

            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                LockInfo lockInfo = new LockInfo(deviceInfo);
                // Id 0 marks a device whose name was not hex. An id already present is skipped, so
                // each lock is created and reported at most once per scan.
                if (lockInfo.id != 0 && locks.containsKey(lockInfo.id) == false) {
                    Lock lock = LockFactory.Create(
                            logger,
                            lockInfoCallback,
                            bleAdapter,
                            lockInfo,
                            eventManager);

                    // When the factory returns null, the device is neither stored nor reported as
                    // found.
                    if (lock != null) {
                        locks.put(lockInfo.id, lock);
                        lockInfoCallback.onLockFound(lockInfo);
                    }
                }
            }
        };
    }

    public LockManager(final ILog logger,
                       final ILockInfoCallback lockInfoCallback,
                       final IBleAdapter bleAdapter) {
        this(logger, lockInfoCallback, bleAdapter, null);
    }

    /**
     * Disconnects each lock but keeps it in the map, so its id still resolves in openLock.
     */
    public void disconnect() {
        this.logger.debug(TAG, "Disconnecting all locks");

        Iterator<Map.Entry<Long, Lock>> locksIterator = this.locks.entrySet().iterator();
        while (locksIterator.hasNext()) {
            Map.Entry<Long, Lock> pair = locksIterator.next();
            Lock lock = pair.getValue();
            lock.disconnect();
        }
    }

    /**
     * An unknown id does nothing. A door-locked event is recorded only for a known lock, and only
     * when an event manager was supplied.
     */
    public void disconnect(long lockId, Integer doorId, String reason) {
        Lock lock = this.locks.get(lockId);
        if (lock != null) {
            lock.disconnect();
            if (this.eventManager != null) {
                this.eventManager.addDoorLockedEvent(lockId, doorId, reason);
            }
        }
    }

    public void startScan(Integer scanDuration) {
        // Known locks are disconnected before the map is cleared, so no connection is left on a
        // Lock object the manager no longer holds.
        this.disconnect();
        this.locks.clear();

        ScanOptions options = new ScanOptions();
        options.uniqueDevicesOnly = true;
        options.scanDuration = scanDuration;

        this.bleAdapter.startScan(options, this.scanCallback);
    }

    public void startScan() {
        startScan(10);
    }

    public void stopScan() {
        this.bleAdapter.stopScan();
    }

    /**
     * Scanning is stopped first. An unknown id is reported through onLockOpenResult as an "Unknown
     * Lock" error and returns false. True only means the request was handed to the lock, not that
     * the door opened.
     */
    public boolean openLock(final LockOpenRequest lockOpenRequest) {
        this.stopScan();

        this.logger.debug(TAG, String.format("[openLock] lockid: %d", lockOpenRequest.lockId));
        if (this.eventManager != null) {
            this.eventManager.setUserId(lockOpenRequest.userId);
        }

        if (this.locks.containsKey(lockOpenRequest.lockId) == false) {
            this.logger.error(TAG, String.format("[openLock] Unknown lockid: %d", lockOpenRequest.lockId));
            this.lockInfoCallback.onLockOpenResult(LockOpenResult.Error(lockOpenRequest.lockId, lockOpenRequest,"Unknown Lock"));
            return false;
        }

        Lock lock = this.locks.get(lockOpenRequest.lockId);
        lock.open(lockOpenRequest);
        return true;
    }
}
