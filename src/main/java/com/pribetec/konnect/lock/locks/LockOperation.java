package com.pribetec.konnect.lock.locks;

/**
 * The type of operation a lock class is performing.
 */
public enum LockOperation {
    Unknown,
    Open,
    CheckDoorStatus,
    GetLogs,
    ChangeAccessCode,
    UpdateFirmware
}
