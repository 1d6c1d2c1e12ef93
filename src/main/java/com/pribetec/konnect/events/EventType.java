/*
 * Lists the event kinds. EventDataFactory maps thirteen of them to payload classes and returns
 * null for the other four.
 */
package com.pribetec.konnect.events;

public enum EventType {
    Custom,
    DoorUnlocked,
    DoorLocked,
    LogsRetrieved,
    StatusUpdate,
    ScannedIn,
    ScannedInNsi,
    ScannedOut,
    ScannedOutNsi,
    StockCheck,
    SyncFailed,
    DoorConnectFail,
    AccessCodeChangeInitiated,
    AccessCodeChanged,
    AccessCodeChangeFailedChecksum,
    LockSessionExpired,
    NotScannedOut;
}
