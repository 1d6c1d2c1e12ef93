/*
 * Operations on one discovered device: state, connecting and disconnecting, writing a
 * characteristic and enabling its notifications, all addressed by service and characteristic
 * UUIDs.
 */
package com.pribetec.konnect.ble;

import java.util.UUID;

public interface IBleDevice {
    BleDeviceState getBleDeviceState();

    void setBleDeviceState(BleDeviceState bleDeviceState);

    void connect(IBleDeviceStateChangedCallback bleDeviceStateChangedCallback);

    void disconnect(boolean expectDisconnect);

    void disconnect();

    boolean write(byte[] data, UUID serviceUUID, UUID characteristicUUID);

    void registerNotify(UUID serviceId, UUID characteristicId);
}
