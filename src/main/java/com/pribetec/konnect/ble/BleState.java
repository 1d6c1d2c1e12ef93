package com.pribetec.konnect.ble;

/** Enum used to report the state of the BLE system
 *
 */
public enum BleState {
    /// Unknown state
    Unknown,

    /// Adapter off
    Off,

    /// Adapter turning off
    TurningOff,

    /// Adapter on
    On,

    /// Adapter turning on
    TurningOn;

}
