/*
 * Receives a device's state transitions, notice that notifications were set up, and every notified
 * value.
 */
package com.pribetec.konnect.ble;

import java.util.UUID;

public interface IBleDeviceStateChangedCallback {
    void onDeviceStateChanged(BleDeviceState oldState, BleDeviceState newState);
    void notificationEnabled(UUID serviceUUID, UUID characteristicUUID);
    boolean onNotification(byte[] value);
}
