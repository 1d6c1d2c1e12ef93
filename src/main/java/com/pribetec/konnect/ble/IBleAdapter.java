/*
 * Adapter operations offered to callers: adapter state, scan control and lookup of found devices
 * by address.
 */
package com.pribetec.konnect.ble;

public interface IBleAdapter {
    BleState getState();

    boolean isScanning();

    void stopScan();

    void startScan(ScanOptions options, ScanningCallback scanCallback);

    IBleDevice getDeviceByAddress(String address);
}
