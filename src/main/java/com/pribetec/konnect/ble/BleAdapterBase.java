/*
 * Platform-neutral scanning core: startScan and stopScan manage the session and its subscriber,
 * while subclasses supply the radio calls and a task runner through the abstract hooks. Devices
 * found are kept in a map keyed by address that outlives sessions, unless uniqueDevicesOnly clears
 * it. Each session gets a random UUID, so a delayed auto-stop ends only the session that scheduled
 * it.
 */
package com.pribetec.konnect.ble;

import com.pribetec.konnect.logging.ILog;
import com.pribetec.konnect.utils.ITask;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class BleAdapterBase {
    private static final String TAG = BleAdapterBase.class.getSimpleName();

    /**
     * Keyed by device address; the first device stored for an address is kept, and later sightings
     * never replace it.
     */
    protected Map<String, IBleDevice> devices = new HashMap<String, IBleDevice>();
    protected ILog logger;
    protected boolean isScanning;
    protected ScanOptions scanOptions;
    protected ScanningCallback scanCallback;
    /**
     * Identifies the current session and is replaced on every startScan.
     */
    private UUID scanningUuid;

    public BleAdapterBase(ILog logger) {
        this.logger = logger;
    }

    public boolean isScanning() {
        return this.isScanning;
    }

    /** BLE Scanning
     *
     */
    public void startScan(final ScanOptions options, ScanningCallback scanCallback) {
        scanningUuid = UUID.randomUUID();

        // Ends any running session first, so the previous subscriber gets onStop before the new
        // one gets onStart.
        stopScan();

        if (options.uniqueDevicesOnly) {
            this.devices.clear();
        }

        this.scanOptions = options;
        this.scanCallback = scanCallback;

        logger.debug(TAG, String.format("Starting Scanning session %s", scanningUuid.toString()));
        this.isScanning = true;

        this.scanCallback.onStart();

        // Implement platform specific
        doStartScan();

        // If we have a scan time, kick off a task to stop scanning when it is over
        if (options.scanDuration > 0) {
            // Example: a 10-second session A is replaced by session B after 5 seconds; at 10
            // seconds A's task sees B's UUID and leaves B running.
            final String currentScanningUuid = scanningUuid.toString();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (isScanning && currentScanningUuid.equals(scanningUuid.toString())) {
                        logger.debug(TAG, String.format("Stopping Scanning Session '%s' after %d seconds", currentScanningUuid, options.scanDuration));
                        stopScan();
                    }
                }
            };
            ITask task = createTaskRunner();
            // Seconds are converted to milliseconds, e.g. 10 becomes 10000.
            task.scheduleTask(runnable, options.scanDuration * 1000);
        }
    }

    public void stopScan() {
        // If scanning is active, notify the subscriber and stop
        if (isScanning) {
            logger.debug(TAG, "Stop Scan");
            scanCallback.onStop();

            // Perform platform specific logic
            doStopScan();

            // Stop scanning
            this.isScanning = false;
            // With the subscriber cleared, results arriving after the stop are still stored in the
            // map but no longer reported.
            this.scanCallback = null;
        }
    }

    // Abstract Methods which subclasses must implement..
    //
    protected abstract void doStartScan();

    protected abstract void doStopScan();

    protected abstract ITask createTaskRunner();

    /** Get the device with the given address
     */
    public IBleDevice getDeviceByAddress(String address) {
        // Returns null for any address not currently held in the map.
        return (!devices.containsKey(address)) ? null : devices.get(address);
    }

    /** Device has been found
     */
    protected void onDeviceFound(DeviceInfo deviceInfo, IBleDevice bleDevice) {
        // Every sighting is reported unless uniqueDevicesOnly is set, in which case only the first
        // per address is; scanOptions must already have been set by startScan, since repeat
        // sightings read it.
        boolean doCallback = true;

        // Is this a new device
        if (!devices.containsKey(deviceInfo.address))
        {
            // Not there, so add it to the list of devices
            devices.put(deviceInfo.address, bleDevice);
        }
        else
        {
            // This device has already been discovered
            if (scanOptions.uniqueDevicesOnly)
                doCallback = false;
        }

        // Notify if required
        if (doCallback)
        {
            if (scanCallback != null)
            {
                logger.debug(TAG, String.format("Device discovered: %s - %s", deviceInfo.address, deviceInfo.name));
                scanCallback.onDeviceFound(deviceInfo);
            }
        }
    }
}
