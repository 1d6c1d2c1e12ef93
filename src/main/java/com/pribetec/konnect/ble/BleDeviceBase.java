/*
 * Holds the connection state shared by device implementations and tells the subscriber given to
 * connect about every change of that state.
 */
package com.pribetec.konnect.ble;

import com.pribetec.konnect.logging.ILog;

public abstract class BleDeviceBase {
    private static final String TAG = BleDeviceBase.class.getSimpleName();

    public DeviceInfo deviceInfo;
    /**
     * Public and sometimes assigned directly as well as through setBleDeviceState; direct
     * assignments notify no one.
     */
    public BleDeviceState bleDeviceState;
    protected boolean isConnected;
    private boolean expectDisconnect;
    protected ILog logger;
    protected IBleDeviceStateChangedCallback bleDeviceStateChangedCallback;

    public BleDeviceBase(ILog logger) {
        this.logger = logger;
    }

    public BleDeviceBase(ILog logger, DeviceInfo deviceInfo) {
        this(logger);
        this.deviceInfo = deviceInfo;
    }

    /**
     * The callback fires before the field changes, so inside it getBleDeviceState still returns
     * the old value; setting the current state again, or having no subscriber, notifies nothing.
     */
    public void setBleDeviceState(BleDeviceState bleDeviceState) {
        if (this.bleDeviceState != bleDeviceState) {
            if (this.bleDeviceStateChangedCallback != null) {
                this.bleDeviceStateChangedCallback.onDeviceStateChanged(this.bleDeviceState, bleDeviceState);
            }
            this.bleDeviceState = bleDeviceState;
        }
    }

    /** Issue a connection attempt
     *
     */
    public void connect(IBleDeviceStateChangedCallback bleDeviceStateChangedCallback) {
        // Set the callback
        this.bleDeviceStateChangedCallback = bleDeviceStateChangedCallback;

        // The subscriber is replaced even when the request is refused; only Connecting and Ready
        // refuse, while Discovering does not.
        if (this.bleDeviceState == BleDeviceState.Connecting || this.bleDeviceState == BleDeviceState.Ready) {
            logger.debug(TAG, "Already connecting/connected!");
        } else {
            this.isConnected = false;
            this.expectDisconnect = false;
            logger.debug(TAG, String.format("Connecting to device: %s", deviceInfo.address));
            setBleDeviceState(BleDeviceState.Connecting);
        }
    }

    /**
     * Records the flag and marks Disconnected at once; BleDevice overrides this with a GATT
     * request instead.
     */
    public void disconnect(boolean expectDisconnect) {
        this.expectDisconnect = expectDisconnect;
        setBleDeviceState(BleDeviceState.Disconnected);
    }

    public void disconnect() {
        // Dispatches to a subclass override when there is one, as in BleDevice.
        disconnect(true);
    }

    public BleDeviceState getBleDeviceState() {
        return this.bleDeviceState;
    }

}
