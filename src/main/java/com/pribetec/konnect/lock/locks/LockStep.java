package com.pribetec.konnect.lock.locks;

/**
 * The step being done on the lock.
 */
public enum LockStep {
    Unknown,
    Connecting,
    NotificationSubscribe,
    GetRandomNumber,
    SignIn,
    ChangeKey,
    SetTime,
    OpenDoor,
    GetLogs,
    GetSecondaryLockStatus,
    GetStatus,
    BootLoaderMode
}
