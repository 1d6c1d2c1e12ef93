/*
 * Subscriber for adapter state changes; onChanged does nothing unless overridden.
 */
package com.pribetec.konnect.ble;

public class BleStateChangedCallback {
    public void onChanged(BleState state) {}
}
