/*
 * Connects JavaScript calls from a Cordova web view to Bluetooth lock handling and to a local
 * event store. execute picks a branch by action name, reads positional arguments, and hands the
 * work to EventManager, LockManager or BleAdapter, all created in initialize. Long-running actions
 * (scanning, enabling Bluetooth, opening a lock, state changes, error forwarding) store their
 * CallbackContext in a field. Those actions answer later from the listeners built in setupCallback
 * or from the Cordova result hooks, usually with keepCallback so more results can follow. The
 * plugin is also one of its own logger's sinks, so error messages reach the JavaScript error
 * callback once onError has registered it.
 */
package com.pribetec.konnect.plugins;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.pribetec.konnect.ble.BleAdapter;
import com.pribetec.konnect.ble.BleState;
import com.pribetec.konnect.ble.BleStateChangedCallback;
import com.pribetec.konnect.events.Data.BarcodeDetail;
import com.pribetec.konnect.events.Data.NotScannedOutSku;
import com.pribetec.konnect.events.EventManager;
import com.pribetec.konnect.events.EventType;
import com.pribetec.konnect.lock.LockInfo;
import com.pribetec.konnect.lock.LockInfoCallback;
import com.pribetec.konnect.lock.LockLog;
import com.pribetec.konnect.lock.LockManager;
import com.pribetec.konnect.lock.LockOpenRequest;
import com.pribetec.konnect.lock.LockOpenResult;
import com.pribetec.konnect.lock.SecondaryLockStatusResult;
import com.pribetec.konnect.lock.locks.LockOperation;
import com.pribetec.konnect.lock.locks.LockStep;
import com.pribetec.konnect.logging.ILog;
import com.pribetec.konnect.logging.Logger;
import com.pribetec.konnect.logging.MultiLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockPlugin extends CordovaPlugin implements ILog {
    private static final String TAG = LockPlugin.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult for the system enable prompt and matched again
     * in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    /**
     * Request code for the coarse-location runtime permission; onRequestPermissionResult starts
     * the pending scan only when it sees this code.
     */
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 2;

    /**
     * Matched in onActivityResult, where it only produces an error log.
     */
    private static final int REQUEST_ENABLE_LOCATION = 2;

    /**
     * Callback of the latest startScan; found locks and the stop signal go through it, and
     * stopScan, openLock and disconnect set it to null.
     */
    private CallbackContext scanningCallback;
    /**
     * Held from an enable action until onActivityResult reports whether Bluetooth was turned on.
     */
    private CallbackContext enableBluetoothCallback;

    private BleAdapter bleAdapter;
    /**
     * Listener given to bleAdapter by onStateChange; it relays each state to
     * bleStateChangeCallback.
     */
    private BleStateChangedCallback bleStateChangedCallback;
    private CallbackContext bleStateChangeCallback;

    /**
     * Callback of the latest openLock; status, open result, close, secondary-lock and log events
     * are all sent through it, told apart by buildJson's type field.
     */
    private CallbackContext lockOpenCallback;

    /**
     * Set by onError; while it is null, error messages are not forwarded to JavaScript.
     */
    private CallbackContext logCallback;

    private LockManager lockManager;

    private EventManager eventManager;

    /**
     * Built in setupCallback and handed to LockManager, which reports scan and lock events through
     * it.
     */
    private LockInfoCallback lockInfoCallback;

    private MultiLogger logger;
    /**
     * Scan length passed to LockManager.startScan; kept in a field so a scan delayed by a
     * permission prompt still uses the value the caller asked for. Holds 30 until the first
     * startScan sets it.
     */
    private int scanDuration = 30;

 
    /**
     * Cordova calls this once before any execute. setupCallback must run first because
     * lockInfoCallback is passed to the LockManager constructor below; in the other order
     * LockManager would receive null.
     */
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        setupCallback();

        Activity act=cordova.getActivity();


        this.logger = new MultiLogger();
        this.logger.register(new Logger());
        // Registering this plugin routes every logger.error call, here or in any component given
        // this logger, to the JavaScript onError callback.
        this.logger.register(this);

        eventManager=new EventManager(act, logger);

        bleAdapter = new BleAdapter(act, logger);
        lockManager = new LockManager(logger, lockInfoCallback, bleAdapter, eventManager);
    }

    /**
     * Each branch reads its positional arguments, calls a manager, and answers through
     * callbackContext either at once or later from a listener. Returns false for an unknown
     * action, which Cordova reports back to JavaScript as an invalid action. A missing or mistyped
     * required argument throws JSONException before the manager is called.
     */
    public boolean execute(String action, JSONArray arguments, CallbackContext callbackContext) throws JSONException {
        logger.debug(TAG, action);

        boolean didExecute=false;

        if ("setEventDetails".equals(action)) {
            // Positional arguments: [user, mobile, version].
            int user = arguments.getInt(0);
            String mobile = arguments.getString(1);
            String version = arguments.getString(2);

            eventManager.setEventDetails(user, mobile, version);
            callbackContext.success();
            didExecute=true;
        }
        else if("getEvents".equals(action)) {
            // Replies with {sessionActive, events}: sessionActive is true when EventManager
            // reports at least one lock session, and events is the array built from
            // getEventsAsJSON.
            JSONObject result=new JSONObject();

            JSONArray events=new JSONArray(eventManager.getEventsAsJSON());

            try {
                result.put( "sessionActive", eventManager.getLockSessions().length!=0);
                result.put("events", events);
            } catch (JSONException e) {
                // A failed put is only printed, so the reply may lack one or both keys but is
                // still sent as OK.
                e.printStackTrace();
            }

            PluginResult r=new PluginResult(PluginResult.Status.OK, result);
            callbackContext.sendPluginResult(r);
            didExecute=true;
        }
        else if("removeEvents".equals(action)){
            // Expects one JSON array of event id strings; an empty array still reaches remove as a
            // zero-length array.
            JSONArray eventIdArrJSON=arguments.getJSONArray(0);
            List<String> eventIds=new ArrayList<String>();

            for (int k=0; k<eventIdArrJSON.length(); k++){
                eventIds.add(eventIdArrJSON.getString(k));
            }

            eventManager.remove(eventIds.toArray(new String[0]));

            callbackContext.success();

            didExecute=true;
        }else if("changeSessionToManual".equals(action)) {
            int lockId=arguments.getInt(0);
            eventManager.changeSessionType(lockId, false);
            callbackContext.success();
            didExecute=true;
        }else if("closeSession".equals(action)){
            int lockId=arguments.getInt(0);

            eventManager.closeSession(lockId);
            callbackContext.success();
            didExecute=true;
        }else if("addBarcode".equals(action)) {
            // Indexes 0 to 2 are required. Indexes 3 to 7 may be JSON null or missing, because
            // isNull is also true past the end of the array, and then become Java null.
            int lockId=arguments.getInt(0);
            String eventType=arguments.getString(1);
            boolean manual=arguments.getBoolean(2);
            String barcode=(arguments.isNull(3)) ? null : arguments.getString(3);
            // Integer rather than int so a null argument can be kept; getInt would throw on JSON
            // null.
            Integer skuId=(arguments.isNull(4)) ? null : arguments.getInt(4);
            String orderId=(arguments.isNull(5)) ? null : arguments.getString(5);
            String extraDetails=(arguments.isNull(6)) ? null : arguments.getString(6);
            Integer quantity=(arguments.isNull(7)) ? null : arguments.getInt(7);


            // valueOf accepts only the exact enum constant name and throws
            // IllegalArgumentException for any other string, before any event is added.
            EventType et=EventType.valueOf(eventType);

            // The detail exists only when a barcode is given. For example, arguments [7, type,
            // false, null, 12] set skuId to 12 but leave barcode null, so the event is added with
            // a null detail and the SKU is dropped.
            BarcodeDetail barcodeDetail=(barcode!=null) ? new BarcodeDetail(barcode, skuId, orderId, extraDetails, quantity) :  null;

            eventManager.addBarcodeEvent(lockId, et, barcodeDetail, manual);

            callbackContext.success();
            didExecute=true;
        }
        else if("removeBarcode".equals(action)) {
            int lockId=arguments.getInt(0);
            String eventType=arguments.getString(1);
            String barcode=arguments.getString(2);
            String orderId=arguments.getString(3);

            EventType et=EventType.valueOf(eventType);
            eventManager.removeBarcodeEvent(lockId, et, barcode, orderId);

            callbackContext.success();
            didExecute=true;
        }
        else if("updateBarcodeQuantity".equals(action)) {
            int lockId=arguments.getInt(0);
            String eventType=arguments.getString(1);
            // One field carries either a barcode or a SKU value; both quantities are passed
            // through without checks.
            String barcodeOrSku=arguments.getString(2);
            int currentQty=arguments.getInt(3);
            int newQty=arguments.getInt(4);
            // Only the order id may be null or missing here.
            String orderId=arguments.isNull(5) ? null : arguments.getString(5);

            EventType et=EventType.valueOf(eventType);
            eventManager.updateBarcodeEventQuantity(lockId, et, barcodeOrSku, currentQty, newQty,orderId);

            callbackContext.success();
            didExecute=true;
        }
        else if("addCustomEvent".equals(action)) {
            int lockId=arguments.getInt(0);
            int doorId=arguments.getInt(1);
            String type=arguments.getString(2);
            String data=arguments.getString(3);

            eventManager.addCustomEvent(lockId, doorId, type, data);
            callbackContext.success();
            didExecute=true;
        }
        else if("addNotScannedOutEvent".equals(action)) {
            int lockId=arguments.getInt(0);
            int doorId=arguments.getInt(1);
            String reason=arguments.getString(2);
            // Index 3 holds manually scanned strings; index 4 holds objects with id, name,
            // orderIdentifier and quantity. Any missing key throws JSONException before the event
            // is added, and both lists keep their input order.
            JSONArray manualArrJSON=arguments.getJSONArray(3);
            JSONArray remainArrJSON=arguments.getJSONArray(4);
            List<String> manualScans=new ArrayList<String>();
            List<NotScannedOutSku> remain=new ArrayList<NotScannedOutSku>();

            for (int k=0; k<manualArrJSON.length(); k++){
                manualScans.add(manualArrJSON.getString(k));
            }

            for (int k=0; k<remainArrJSON.length(); k++){
                JSONObject skuObject=remainArrJSON.getJSONObject(k);
                int skuId=skuObject.getInt("id");
                String skuName=skuObject.getString("name");
                String orderId=skuObject.getString("orderIdentifier");
                int quantity=skuObject.getInt("quantity");

                remain.add( new NotScannedOutSku(skuId, skuName, orderId, quantity));
            }

            eventManager.addNotScannedOutEvent(lockId, doorId, reason, manualScans.toArray(new String[0]), remain.toArray(new NotScannedOutSku[0]));
            callbackContext.success();
            didExecute=true;
        }
        else if("closeLock".equals(action)){
            int lockId=arguments.getInt(0);
            int doorId=arguments.getInt(1);
            String reason=arguments.getString(2);
            // Unlike the disconnect action, this call names the lock and door and passes the
            // reason on to LockManager.
            lockManager.disconnect(lockId, doorId, reason);
            callbackContext.success();
            didExecute=true;
        }
        else if("addSyncFailedEvent".equals(action)) {
            String err=arguments.getString(0);
           eventManager.addSyncFailedEvent(err);
           callbackContext.success();
           didExecute=true;
        }
        else if ("enable".equals(action)) {
            // Stored so onActivityResult can answer after the system enable prompt; no reply is
            // sent here.
            enableBluetoothCallback = callbackContext;

            Intent enableBleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            cordova.startActivityForResult(this, enableBleIntent, REQUEST_ENABLE_BLUETOOTH);

            didExecute=true;
        }
        else if ("onStateChange".equals(action)) {
            // Only the latest caller receives state changes, since a second onStateChange replaces
            // this context. No reply is sent now, so the JavaScript side waits until the first
            // state change.
            bleStateChangeCallback = callbackContext;
            bleAdapter.setStateChangeCallback(bleStateChangedCallback);

            didExecute=true;
        }
        else if ("startScan".equals(action)) {
            // Both are stored before the permission check because a granted prompt resumes the
            // scan in onRequestPermissionResult using these fields.
            scanningCallback = callbackContext;
            scanDuration = arguments.getInt(0);

            if (PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                // NO_RESULT with keepCallback keeps the JavaScript callback open so each found
                // lock and the stop signal can be sent through it later.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
                lockManager.startScan(scanDuration);
            }
            else {
                logger.debug(TAG, "No location permission, requesting....");
                // The scan does not start here; it starts in onRequestPermissionResult only if the
                // user grants access.
                PermissionHelper.requestPermission(this, REQUEST_ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            didExecute=true;
        }
        else if ("stopScan".equals(action)) {
            lockManager.stopScan();
            callbackContext.success();
            // Set to null after stopping, so a later onStopScan finds no scan callback and sends
            // nothing.
            scanningCallback = null;
            didExecute=true;
        }
        else if ("openLock".equals(action)) {
            // Clearing the scan callback keeps a later STOPPED result from reaching the earlier
            // scan caller.
            scanningCallback = null;

            // Every later lock event uses this context, so a new openLock sends events from any
            // earlier one to the new caller.
            lockOpenCallback = callbackContext;

            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);

            // The request is built from the first argument's JSON object; LockOpenRequest reads
            // its fields.
            LockOpenRequest lockOpenRequest = new LockOpenRequest(arguments.getJSONObject(0));
            lockManager.openLock(lockOpenRequest);
            didExecute=true;
        }
        else if ("disconnect".equals(action)) {
            lockManager.disconnect();
            callbackContext.success();
            // As with stopScan, clearing the scan callback means a later onStopScan sends nothing.
            scanningCallback = null;
            didExecute=true;
        }
        else if ("onError".equals(action)) {
            // No reply is sent; the context stays open for error() to reuse on every later error.
            logCallback = callbackContext;
            didExecute=true;
        }

        return didExecute;
    }

    /**
     * Wraps a payload as {type, data} so the single lockOpenCallback can carry several kinds of
     * event, for example type "lockClosed" with data {id, reason}. A failed put is only printed,
     * leaving the fields set so far.
     */
    private JSONObject buildJson(String type, JSONObject data) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Builds both listeners once. They read the callback fields only when an event fires, so each
     * reply goes to the most recent JavaScript caller of the matching action.
     */
    private void setupCallback() {
        this.lockInfoCallback = new LockInfoCallback() {
            @Override
            public void onLockFound(LockInfo lock) {
                logger.debug(TAG, "Lock Found: " + lock.deviceInfo.name);

                // A found lock is sent as its own JSON without the type envelope, with
                // keepCallback so more locks can follow on the same callback.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, lock.toJSON());
                pluginResult.setKeepCallback(true);
                scanningCallback.sendPluginResult(pluginResult);
            }

            @Override
            public void onStopScan() {

                if (scanningCallback != null) {
                    // The end of a scan is sent as an ERROR result carrying STOPPED, while found
                    // locks are OK results, so the JavaScript error handler marks the scan's end.
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "STOPPED");
                    pluginResult.setKeepCallback(true);
                    scanningCallback.sendPluginResult(pluginResult);
                }
            }

            @Override
            public void onLockStatus(LockOperation lockOperation, LockStep lockStep, String message) {
                JSONObject data = new JSONObject();
                try {
                    data.put("lockOperation", lockOperation);
                    data.put("lockStep", lockStep);
                    data.put("message", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Sent with type onLockStatus and data holding lockOperation, lockStep and
                // message.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, buildJson("onLockStatus", data));
                pluginResult.setKeepCallback(true);
                lockOpenCallback.sendPluginResult(pluginResult);
            }

            @Override
            public void onLockOpenResult(LockOpenResult lockOpenResult) {
                logger.debug(TAG, String.format("Lock %d Open Result: ", lockOpenResult.id));

                // The result's own JSON becomes the data under type lockOpenResult.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, buildJson("lockOpenResult", lockOpenResult.toJSON()));
                pluginResult.setKeepCallback(true);
                lockOpenCallback.sendPluginResult(pluginResult);
            }

            @Override
            public void onLockClosed(long lockId, String reason) {
                logger.debug(TAG, String.format("Lock %d Closed, reason=%s ", lockId, reason));

                JSONObject data = new JSONObject();
                try {
                    // Sent with type lockClosed, so JavaScript learns the lock id and reason for
                    // the close.
                    data.put("id", lockId);
                    data.put("reason", reason);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, buildJson("lockClosed", data));
                pluginResult.setKeepCallback(true);
                lockOpenCallback.sendPluginResult(pluginResult);
            }

            @Override
            public void onSecondaryLockStatus(SecondaryLockStatusResult secondaryLockStatusResult) {
                logger.debug(TAG, String.format("Lock %d secondary lock status Result", secondaryLockStatusResult.id));

                // The secondary lock result's JSON becomes the data under type
                // secondaryLockStatus.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, buildJson("secondaryLockStatus", secondaryLockStatusResult.toJSON()));
                pluginResult.setKeepCallback(true);
                lockOpenCallback.sendPluginResult(pluginResult);
            }

            @Override
            public void onLogsRetrieved(long id, List<LockLog> lockLogs) {
                // Each LockLog becomes an object with userId, eventId, logId, unixTime and
                // rawData, kept in list order; an empty list gives an empty logs array under the
                // lock id.
                JSONObject data = new JSONObject();
                try {
                    JSONArray logsJson = new JSONArray();
                    for (LockLog lockLog : lockLogs) {
                        JSONObject log = new JSONObject();
                        log.put("userId", lockLog.userId);
                        log.put("eventId", lockLog.eventId);
                        log.put("logId", lockLog.logId);
                        log.put("unixTime", lockLog.unixTime);
                        log.put("rawData", lockLog.rawData);

                        logsJson.put(log);
                    }

                    data.put("id", id);
                    data.put("logs", logsJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, buildJson("logs", data));
                pluginResult.setKeepCallback(true);
                lockOpenCallback.sendPluginResult(pluginResult);
            }
        };

        this.bleStateChangedCallback = new BleStateChangedCallback() {
            @Override
            public void onChanged(BleState bleState) {
                logger.debug(TAG, "BLE State Changed");

                // The state is sent as its enum constant name, for example the string returned by
                // bleState.name().
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, bleState.name());
                pluginResult.setKeepCallback(true);
                bleStateChangeCallback.sendPluginResult(pluginResult);
            }
        };
    }

    /**
     * Cordova calls this when an activity started through cordova.startActivityForResult returns.
     * For the enable request, RESULT_OK answers the stored callback with success and any other
     * result code answers it with an error. If no enable call is pending, nothing is sent.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            if (enableBluetoothCallback != null) {
                if (resultCode == Activity.RESULT_OK) {
                    logger.debug(TAG, "Bluetooth Enabled");
                    enableBluetoothCallback.success();
                } else {
                    logger.error(TAG, "Bluetooth NOT Enabled");
                    enableBluetoothCallback.error("Bluetooth not enabled");
                }
            }
        } else if (requestCode == REQUEST_ENABLE_LOCATION) {
            // Only logs; no callback is answered for this code.
            logger.error(TAG, "Location access not enabled, ble will be unavailable!");
        }
    }

    /**
     * Every execute call logs its action name at debug level, so those messages reach only the
     * other registered sink.
     */
    @Override
    public void debug(String tag, String text) {
        // Debug messages are not forwarded to the client.
    }

    /**
     * Sends the message as an OK result, not an ERROR, with a fixed prefix: error("LockPlugin",
     * "x") sends "Client API Error : LockPlugin : x". keepCallback lets the single onError context
     * receive every later error.
     */
    @Override
    public void error(String tag, String text) {

        if(logCallback!=null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, "Client API Error : " + tag + " : " + text);
            result.setKeepCallback(true);
            this.logCallback.sendPluginResult(result);
        }
    }

    /**
     * Cordova calls this after a PermissionHelper.requestPermission prompt. A denied entry answers
     * the scan callback with an error and returns; otherwise the scan asked for in startScan
     * starts with the stored scanDuration.
     */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty result means the dialog was cancelled, which counts as a denial.
        if (grantResults.length == 0) {
            // The substituted array sends the loop below down the denial path.
            grantResults = new int[] { PackageManager.PERMISSION_DENIED };
        }
        // Checks every entry, so one denial among several permissions rejects the whole request.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                logger.error(TAG, "User rejected Coarse Location Access, unable to perform a BLE scan");
                scanningCallback.error("Location permission not granted.");
                return;
            }
        }

        // The denial check above runs for any request code, but only the location code resumes a
        // scan.
        if (requestCode == REQUEST_ACCESS_COARSE_LOCATION) {
            logger.debug(TAG, "User granted Coarse Location Access");

            // Same keep-alive reply as the direct path in startScan, so found locks can still be
            // sent to the waiting caller.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            scanningCallback.sendPluginResult(pluginResult);
            lockManager.startScan(scanDuration);
        }
    }
}
