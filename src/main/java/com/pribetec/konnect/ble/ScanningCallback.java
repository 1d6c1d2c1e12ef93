/*
 * Scan listener whose start, stop and device-found hooks default to doing nothing.
 */
package com.pribetec.konnect.ble;

public class ScanningCallback {
    public void onStart() {}
    public void onStop() {}
    public void onDeviceFound(DeviceInfo info) {}
}
