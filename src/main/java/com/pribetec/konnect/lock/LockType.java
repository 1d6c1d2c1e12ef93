package com.pribetec.konnect.lock;

/**
 * Derived from the advertised firmware version in LockInfo.
 */
public enum LockType {
    Unknown,
    Pi,
    Peacock,
    Elelock,
    ElelockWithBootloader
}
