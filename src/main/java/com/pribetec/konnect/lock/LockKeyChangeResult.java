/*
 * Outcome of a key change; LockOpenResult starts at None until it is set.
 */
package com.pribetec.konnect.lock;

public enum LockKeyChangeResult {
    None,
    Ok,
    AlreadyChanged,
    Failed
}
