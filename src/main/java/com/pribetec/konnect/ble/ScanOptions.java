/*
 * Per-scan settings read by startScan and onDeviceFound.
 */
package com.pribetec.konnect.ble;

public class ScanOptions {
    /**
     * When true, startScan clears the stored devices, and each address is reported once per scan.
     */
    public boolean uniqueDevicesOnly;

    // Number of seconds to run a scan for. 0 -> Indefinite
    public Integer scanDuration = 0;
}
