/*
 * Drives one remote BLE device through connect, service discovery, writes and notification setup
 * on the Android GATT API. connect records the callback, moves to Connecting and opens a GATT
 * connection. Its asynchronous callbacks then advance the state to Discovering and Ready or back
 * to Disconnected, and forward notified values to the same callback. write and registerNotify need
 * discovered services, and any failure they meet while Ready triggers a disconnect. The resulting
 * Disconnected state comes later through the connection callback, which also closes the handle.
 */
package com.pribetec.konnect.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import com.pribetec.konnect.logging.ILog;

import java.util.List;
import java.util.UUID;

public class BleDevice extends BleDeviceBase implements IBleDevice {
    private static final String TAG = BleDevice.class.getSimpleName();
    private BluetoothDevice device;
    private IBleAdapter bleAdapter;
    /**
     * Set by connect and again by every connection callback; write returns false while it is null.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCallback gattCallback;
    private Activity activity;

    /**
     * Called from the constructor before the other fields are assigned, which works because the
     * callback reads fields only when the platform invokes it after connect.
     */
    private void InitGattCallbacks() {
        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Cache the gatt device
                BleDevice.this.gatt = gatt;

                // A non-success status ends the connection whatever newState is, so that branch
                // always closes the handle and reports Disconnected.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // GATT Success
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Discover all the services asynchronously
                        isConnected = true;
                        // isConnected is set first so that disconnect(false) below, which acts
                        // only when isConnected is true, really issues gatt.disconnect().
                        boolean servicesDiscovered = gatt.discoverServices();
                        if (servicesDiscovered) {
                            logger.debug(TAG, String.format("Connected to device: %s, discovering services", deviceInfo.address));
                            setBleDeviceState(BleDeviceState.Discovering);
                        } else {
                            logger.debug(TAG, String.format("Connected to device: %s, discovering services failed to start", deviceInfo.address));
                            disconnect(false);
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        isConnected = false;
                        logger.debug(TAG, String.format("Disconnected from device: %s", deviceInfo.address));
                        setBleDeviceState(BleDeviceState.Disconnected);
                        // Closing after the Disconnected notice releases the platform GATT client,
                        // and a later connect opens a new one.
                        gatt.close();
                    }
                } else {
                    // GATT Error
                    isConnected = false;
                    logger.error(TAG, String.format("onConnectionStateChange error %s. status=%d : newState=%d", deviceInfo.address, status, newState));
                    gatt.close();
                    setBleDeviceState(BleDeviceState.Disconnected);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                // Ready is reached only here, once the service list is available to write and
                // registerNotify.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Services discovery OK
                    logger.debug(TAG, String.format("Device: %s ready",deviceInfo.address));
                    setBleDeviceState(BleDeviceState.Ready);
                } else {
                    // Services discovery failed, disconnect
                    logger.error(TAG, String.format("Service discovery failed, Device: %s, status: %d",deviceInfo.address, status));
                    // disconnect() reaches this class's disconnect(true), which calls
                    // gatt.disconnect(); Disconnected is then reported by onConnectionStateChange.
                    disconnect();
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    logger.debug(TAG, "onCharacteristicWrite ok");
                } else {
                    logger.error(TAG, "onCharacteristicWrite fail");
                    // A failed write made before Ready does not trigger a disconnect.
                    if (bleDeviceState == BleDeviceState.Ready) {
                        // If we thought we were ready but we have failed, disconnect
                        disconnect();
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                logger.debug(TAG, String.format("onCharacteristicChanged %s", characteristic));
                // Goes to the callback passed to connect, with the characteristic's raw bytes as
                // received.
                bleDeviceStateChangedCallback.onNotification(characteristic.getValue());
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // Only logged: registerNotify already reported success when it started the write,
                // so a failed descriptor write never reaches the callback.
                super.onDescriptorWrite(gatt, descriptor, status);

                // Log the descriptor write status
                logger.debug(TAG, "Descriptor write: " + status );
            }
        };
    }

    public BleDevice(ILog logger, Activity activity, IBleAdapter bleAdapter, BluetoothDevice device, int rssi, int txPower, byte[] scanRecord)
    {
        super(logger);
        InitGattCallbacks();

        this.activity = activity;
        this.bleAdapter = bleAdapter;
        this.device = device;
        // Unknown until connect moves it to Connecting.
        bleDeviceState = BleDeviceState.Unknown;

        this.deviceInfo = new DeviceInfo();
        this.deviceInfo.address = device.getAddress();
        // getName may return null when the name is not known, so DeviceInfo.name can be null.
        this.deviceInfo.name = device.getName();
        this.deviceInfo.rssi = rssi;
        this.deviceInfo.txPower = txPower;
        this.deviceInfo.scanRecord = scanRecord;
    }

    @Override
    public BleDeviceState getBleDeviceState() {
        return this.bleDeviceState;
    }


    @Override
    public void connect(IBleDeviceStateChangedCallback bleDeviceStateChangedCallback) {
        // The base class stores the callback and switches to Connecting before the platform
        // connection is requested, so the subscriber sees Connecting first.
        super.connect(bleDeviceStateChangedCallback);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // autoConnect false asks for a direct connection attempt; from Android M the transport
            // is pinned to LE so a dual-mode device is not reached over classic Bluetooth.
            gatt = this.device.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = this.device.connectGatt(activity, false, gattCallback);
        }
    }

    /** We want to disconnect from the device
     *
     */
    @Override
    public void disconnect(boolean expectDisconnect) {

        // Overrides the base version without touching the state: it only requests the
        // disconnection, and the state becomes Disconnected when onConnectionStateChange reports
        // it. Nothing happens without a handle or an established link.
        synchronized(this) {
            // Are we connected?
            if (gatt != null && isConnected) {
                // Perform the disconnection
                gatt.disconnect();
            }
        }
    }

    /**
     * Logs every service and characteristic with its properties and write type, and only when
     * Ready with a live handle.
     */
    private void showInfo() {
        if (bleDeviceState == BleDeviceState.Ready && gatt != null) {
            // Get the service
            List<BluetoothGattService> services = gatt.getServices();
            for (BluetoothGattService service : services) {

                UUID serviceUUID = service.getUuid();
                logger.debug(TAG, String.format("Service: %s", serviceUUID.toString()));

                // List all the characteristics for this service
                List<BluetoothGattCharacteristic> theCharacteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic theCharacteristic : theCharacteristics) {
                    logger.debug(TAG, String.format("Characteristic: %s",theCharacteristic.getUuid().toString()));
                    logger.debug(TAG, String.format("Properties: %s",theCharacteristic.getProperties()));
                    logger.debug(TAG, String.format("Writetype: %s",theCharacteristic.getWriteType()));

                }
            }
        }
    }

    /** Write some data to the device
     */
    @Override
    public boolean write(byte[] data, UUID serviceUUID, UUID characteristicUUID) {
        // Two preconditions, the adapter being On and a GATT handle existing; failing either
        // returns false without disconnecting.
        if (bleAdapter.getState() != BleState.On) {
            logger.error(TAG, "Write aborted, adapter not ready");
            return false;
        }

        if (gatt == null) {
            logger.error(TAG, "Write aborted, adapter not ready");
            return false;
        }

        // getService returns null until discovery has completed, which sends the call to the
        // not-found branch.
        BluetoothGattService service = gatt.getService(serviceUUID);
        if (service != null) {
            BluetoothGattCharacteristic theCharacteristic = null;
            List<BluetoothGattCharacteristic> theCharacteristics = service.getCharacteristics();
            // Takes the first characteristic that matches the UUID and also has the write
            // property, so a matching UUID without it counts as not found. Example: properties
            // 0x0A (read and write) match, while 0x02 (read only) does not.
            for (BluetoothGattCharacteristic characteristic : theCharacteristics) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 && characteristicUUID.equals(characteristic.getUuid())) {
                    theCharacteristic = characteristic;
                    break;
                }
            }

            if (theCharacteristic == null) {
                logger.error(TAG, "Characteristic not found");
                // Failures disconnect only when Ready, so a write tried during Connecting or
                // Discovering just returns false.
                if (bleDeviceState == BleDeviceState.Ready) {
                    disconnect();
                }
                return false;
            }

            // Perform the write with response
            theCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT );
            theCharacteristic.setValue(data);
            // True only means the write was queued; the device's answer arrives later in
            // onCharacteristicWrite.
            if (gatt.writeCharacteristic(theCharacteristic)) {
                logger.debug(TAG, "Characteristic write done.");
                return true;
            } else {
                logger.error(TAG, "Characteristic write failed.");
                if (bleDeviceState == BleDeviceState.Ready) {
                    disconnect();
                }
                return false;
            }
        } else {
            logger.error(TAG, "Service not found for write");
            if (bleDeviceState == BleDeviceState.Ready) {
                disconnect();
            }
            return false;
        }
    }

    @Override
    public void registerNotify(UUID serviceUUID, UUID characteristicUUID) {

        // Needs a GATT handle, so it must be called after connect, normally once the device is
        // Ready.
        BluetoothGattService service = gatt.getService(serviceUUID);
        if (service != null) {

            BluetoothGattCharacteristic theCharacteristic = null;
            // Starting value, which the loop sets again for whichever characteristic it picks.
            byte[] serverConfig = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;

            List<BluetoothGattCharacteristic> theCharacteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : theCharacteristics)
            {
                // Notify is checked before indicate, so a characteristic that supports both gets
                // notifications.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 && characteristicUUID.equals(characteristic.getUuid()))
                {
                    theCharacteristic = characteristic;
                    serverConfig = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                    break;
                } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 && characteristicUUID.equals(characteristic.getUuid()))
                {
                    theCharacteristic = characteristic;
                    serverConfig = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                    break;
                }
            }

            if (theCharacteristic == null)
            {
                logger.error(TAG, "Characteristic not found");
                if (bleDeviceState == BleDeviceState.Ready) {
                    disconnect();
                }
                return;
            }

            // Enable notifications on this characteristic
            final BluetoothGattDescriptor config = theCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (config == null) {
                logger.error(TAG, "Could not get config descriptor");
                if (bleDeviceState == BleDeviceState.Ready) {
                    disconnect();
                }
                return;
            }

            // The order matters: setCharacteristicNotification only enables local delivery to
            // onCharacteristicChanged, and the descriptor write that follows asks the remote
            // device to start sending.
            if (!gatt.setCharacteristicNotification(theCharacteristic, true)) {
                logger.error(TAG, "Failed to register notification for " );
                if (bleDeviceState == BleDeviceState.Ready) {
                    disconnect();
                }
                return;
            }

            if (!config.setValue(serverConfig)) {
                logger.error(TAG, "unable to set descriptor value");
                if (bleDeviceState == BleDeviceState.Ready) {
                    disconnect();
                }
                return;
            }

            // Only starts the write; its completion is merely logged in onDescriptorWrite.
            if (!gatt.writeDescriptor(config)) {
                logger.error(TAG, "unable to initiate write descriptor" );
                if (bleDeviceState == BleDeviceState.Ready) {
                    disconnect();
                }
                return;
            }

            logger.debug(TAG, "Characteristic set for notification.");
            // Reported as soon as the descriptor write has started, before the device has
            // confirmed it.
            this.bleDeviceStateChangedCallback.notificationEnabled(serviceUUID, characteristicUUID);
        } else {
            logger.error(TAG, "Service not found for notify");
            if (bleDeviceState == BleDeviceState.Ready) {
                disconnect();
            }
        }
    }
}
