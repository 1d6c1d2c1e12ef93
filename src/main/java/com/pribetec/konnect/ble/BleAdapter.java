/*
 * Wraps the Android Bluetooth adapter so the shared scanning logic in BleAdapterBase can run on
 * both pre-Lollipop and later scan APIs, choosing one API once at construction. Every scan result
 * becomes a new BleDevice and is passed to onDeviceFound, which stores and reports it. A broadcast
 * receiver registered in the constructor turns adapter state broadcasts into BleState values for
 * an optional callback. On a link-level disconnect the same receiver tells the matching stored
 * BleDevice to drop its GATT connection.
 */
package com.pribetec.konnect.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.pribetec.konnect.logging.ILog;
import com.pribetec.konnect.utils.AndroidTask;
import com.pribetec.konnect.utils.ITask;

import java.util.ArrayList;
import java.util.List;

public class BleAdapter extends BleAdapterBase implements IBleAdapter {
    private static final String TAG = BleAdapter.class.getSimpleName();

    private BluetoothAdapter adapter;
    private BluetoothManager bluetoothManager;

    private Context context;
    private ScanCallback leScanCallback;
    private BluetoothAdapter.LeScanCallback legacyScanCallback;
    /**
     * Fixed at construction, and doStartScan, doStopScan and createScanCallback all branch on it,
     * so only the callback that matches this flag is ever created.
     */
    private boolean useLegacyScanning;
    /**
     * Optional; while it is null, adapter state broadcasts are logged and dropped.
     */
    private BleStateChangedCallback bleStateChangedCallback;
    BroadcastReceiver receiver;
    private Activity activity;

    /**
     * The receiver is registered on the Activity itself, and the same Activity is handed to every
     * BleDevice for its GATT connection.
     */
    public BleAdapter(Activity activity, ILog logger) {
        super(logger);
        this.context = activity.getApplicationContext();
        this.activity = activity;

        useLegacyScanning = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

        bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();

        // The scan callbacks must exist before any scan starts, because doStartScan passes them
        // straight to the platform.
        createScanCallback();
        receiver = stateChangeReceiver();
        activity.registerReceiver( receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        activity.registerReceiver( receiver, new IntentFilter( BluetoothDevice.ACTION_ACL_CONNECTED ));
        activity.registerReceiver( receiver, new IntentFilter( BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED ));
        activity.registerReceiver( receiver, new IntentFilter( BluetoothDevice.ACTION_ACL_DISCONNECTED ));
    }

    public void setStateChangeCallback(BleStateChangedCallback callback) {
        this.bleStateChangedCallback = callback;
    }

    @Override
    protected void doStartScan() {
        if (useLegacyScanning) {
            adapter.startLeScan(legacyScanCallback);
        } else {
            // A filter built with no criteria matches every advertiser, so all devices in range
            // are reported; low-latency mode favours fast discovery over battery use.
            ScanFilter scanFilter = new ScanFilter.Builder().build();
            List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
            scanFilters.add(scanFilter);
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            // While Bluetooth is off there is no scanner, and as with the legacy API nothing scans.
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.startScan(scanFilters, scanSettings, leScanCallback);
            }
        }
    }

    @Override
    protected void doStopScan() {
        if (useLegacyScanning) {
            adapter.stopLeScan(legacyScanCallback);
        } else {
            // Stopping needs the same callback instance that started the scan, which is why it is
            // kept in a field. The scanner is null while Bluetooth is off, and then no scan is left
            // to stop.
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(leScanCallback);
            }
        }
    }

    @Override
    protected ITask createTaskRunner() {
        return new AndroidTask();
    }

    private void createScanCallback() {
        if (useLegacyScanning) {
            logger.debug(TAG,"Using legacy scan method");
            // pre-lollipop
            legacyScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // The legacy API supplies only the device, RSSI and raw record, so txPower is
                    // always 0 on this path.
                    scanDone(device, rssi, 0, scanRecord);
                }
            };
        } else {
            // lollipop scanning
            leScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    ScanRecord scanRecord = result.getScanRecord();
                    // RSSI comes from the result, while the transmit power and the raw
                    // advertisement bytes come from its scan record.
                    scanDone(device, result.getRssi(), scanRecord.getTxPowerLevel(), scanRecord.getBytes());
                }
            };
        }
    }

    /**
     * A new BleDevice is built for every result, repeats included, but onDeviceFound stores only
     * the first one per address, so later instances are not kept.
     */
    private void scanDone(BluetoothDevice device, int rssi, int txPower, byte[] scanRecord)
    {
        // Construct the BleDevice
        BleDevice bleDevice = new BleDevice(logger, activity, this, device, rssi, txPower, scanRecord);
        // Make callback if required
        onDeviceFound(bleDevice.deviceInfo, bleDevice);
    }

    @Override
    public BleState getState() {
        return getState(adapter.getState());
    }

    /**
     * Maps raw BluetoothAdapter state constants to BleState; any other value, such as the ERROR
     * fallback, yields Unknown.
     */
    private BleState getState(int state) {
        BleState bleState = BleState.Unknown;

        switch(state) {
            case BluetoothAdapter.STATE_OFF:
                bleState = BleState.Off;
                break;

            case BluetoothAdapter.STATE_ON:
                bleState = BleState.On;
                break;

            case BluetoothAdapter.STATE_TURNING_OFF:
                bleState =  BleState.TurningOff;
                break;

            case BluetoothAdapter.STATE_TURNING_ON:
                bleState = BleState.TurningOn;
                break;
        }

        return bleState;
    }

    private BroadcastReceiver stateChangeReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                final String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // Has anyone asked for Bluetooth state changed?
                    if (bleStateChangedCallback == null)
                    {
                        logger.debug(TAG, "We are not currently listening for bluetooth state change");
                        return;
                    }

                    // BluetoothAdapter.ERROR is used when the extra is missing, and getState maps
                    // it to Unknown.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    BleState bleState = getState(state);
                    logger.debug(TAG, "BLE State Changed " + state + " : " + bleState);

                    // Notify the caller
                    bleStateChangedCallback.onChanged(bleState);
                }
                else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    // React to the disconnection at the bluetooth stack level
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Among the device actions only ACL_DISCONNECTED is acted on; the other
                    // registered device broadcasts pass through with no effect.
                    String deviceAddress = device.getAddress();

                    // Get the associated device
                    BleDevice bleDevice = (BleDevice) getDeviceByAddress(deviceAddress);
                    // The cast holds because this adapter only ever stores BleDevice instances,
                    // through scanDone; an address never seen in a scan gives null and is ignored.
                    if (bleDevice != null)
                    {
                        // An already Disconnected device is left alone; otherwise
                        // disconnect(false) calls gatt.disconnect() only when a handle exists and
                        // isConnected is true, and the Disconnected state then arrives through the
                        // GATT callback.
                        if (bleDevice.getBleDeviceState() != BleDeviceState.Disconnected)
                        {
                            logger.debug(TAG, String.format("Device has disconnected: %s", deviceAddress));
                            bleDevice.disconnect(false);
                        }
                    }
                }
            }
        };
    }
}
