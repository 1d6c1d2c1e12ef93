/*
 * Lifecycle states a device passes through, from Connecting to Ready and back to Disconnected.
 */
package com.pribetec.konnect.ble;

public enum BleDeviceState {
    Unknown,
    Error,
    Connecting,
    Discovering,
    Ready,
    Disconnected;
}
