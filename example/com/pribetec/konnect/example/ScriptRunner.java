/*
 * The host for the example: plays the app's JavaScript and the system dialogs under Robolectric.
 * It creates the plugin by the class name that plugin.xml gives, starts it as Cordova's
 * PluginManager does and prints every PluginResult on one line.
 */
package com.pribetec.konnect.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.pribetec.konnect.stubs.StandInLock;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Drives the plugin from text steps: a step calls the plugin, moves the main looper's clock on,
 * answers the latest permission or Bluetooth dialog, changes the adapter state, builds a
 * StandInLock, or swaps in a new activity and plugin. The main looper is drained after every step,
 * so posted work and broadcasts finish before the next step is read.
 */
public class ScriptRunner {
    /**
     * The service name given to privateInitialize for each plugin that start() builds.
     */
    private static final String SERVICE = "LockPlugin";

    /**
     * Every formatted result line, in the order it was sent, so callers can inspect results after
     * the steps as well as see them printed.
     */
    public final List<String> output = new ArrayList<>();
    private final PrintStream out;
    /**
     * Read once from plugin.xml in the constructor and reused by every start(), so a restart
     * builds the same plugin class.
     */
    private final String pluginClass;
    private AppCompatActivity activity;
    private CordovaInterfaceImpl cordova;
    private CordovaPlugin plugin;
    /**
     * Counts exec calls for the whole runner and is not reset by start(), so call numbers keep
     * rising across restarts and never repeat.
     */
    private int calls;
    /**
     * Raised by each start(); a callback keeps the value it was created under, and results from
     * callbacks of an older generation are dropped.
     */
    private int generation;

    public ScriptRunner(PrintStream out) throws Exception {
        this.out = out;
        String pluginXml = new String(Files.readAllBytes(Paths.get("plugin.xml")), StandardCharsets.UTF_8);
        // Takes the value attribute that directly follows name="android-package", with only
        // whitespace between them; with the attributes in another order nothing matches and the
        // constructor throws.
        Matcher matcher = Pattern.compile("name=\"android-package\"\\s+value=\"([^\"]+)\"").matcher(pluginXml);
        if (!matcher.find()) {
            throw new IllegalStateException("plugin.xml names no android-package");
        }
        pluginClass = matcher.group(1);
        // Bluetooth starts on, so a script must say "bluetooth off" to reach the off paths.
        shadowOf(adapter()).setState(BluetoothAdapter.STATE_ON);
        // With Bluetooth off, BLE is off too, as on a phone where no app keeps BLE scanning on.
        shadowOf(adapter()).setBleScanAlwaysAvailable(false);
        start();
    }

    /** A new activity and plugin, on the same app storage. */
    private void start() throws Exception {
        // Raised before the plugin exists, so every callback the new plugin receives carries the
        // new generation.
        generation++;
        // The activity is only constructed, with no lifecycle calls, and CordovaInterfaceImpl
        // routes permission and activity results through it.
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        cordova = new CordovaInterfaceImpl(activity);
        // Needs a public no-argument constructor; any reflection failure propagates out of
        // start().
        plugin = (CordovaPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        // No web view is given, so results reach the script only through the CallbackContext
        // handed to execute.
        plugin.privateInitialize(SERVICE, cordova, null, new CordovaPreferences());
        // Runs anything the plugin posted to the main looper while initialising.
        idle();
    }

    /**
     * Each line is trimmed before step(), and the first failing step ends the run with its
     * exception.
     */
    public void run(List<String> lines) throws Exception {
        for (String line : lines) {
            step(line.trim());
        }
    }

    public void step(String line) throws Exception {
        // step() does not trim, so a line passed straight in with leading whitespace splits into
        // an empty command and is rejected as unknown.
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        // Splits the command word from the rest, e.g. "call startScan [2]" gives "call" and
        // "startScan [2]".
        String[] parts = line.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1].trim() : "";
        switch (parts[0]) {
            case "call":
                // Action, then its JSON argument array; "call stopScan" has no arguments and runs
                // stopScan with "[]".
                String[] call = rest.split("\\s+", 2);
                execute(call[0], call.length > 1 ? call[1] : "[]");
                break;
            case "wait":
                // Seconds may be fractional: "wait 0.5" advances the clock 500 ms, running every
                // task that falls due in that time; the cast drops any part below a millisecond.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(rest) * 1000)));
                break;
            case "permission":
                // Answers the latest permission request the activity made; any word other than
                // "grant" denies it.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                boolean grant = rest.equals("grant");
                if (grant) {
                    // Granting updates the application's permission set before the result is
                    // delivered, so permission checks the plugin makes while handling the result
                    // already pass.
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                }
                int[] results = new int[request.requestedPermissions.length];
                // The same answer goes to every permission in the request.
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, results);
                break;
            case "bluetooth-dialog":
                // Answers the next activity started for result, using that request's code.
                ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                boolean ok = rest.equals("ok");
                // On "ok" the adapter is turned on, with its broadcasts, before RESULT_OK is
                // delivered, so the plugin sees Bluetooth on when the result arrives; an adapter
                // that is already on is left as it is.
                if (ok && adapter().getState() != BluetoothAdapter.STATE_ON) {
                    setBluetooth(true);
                }
                cordova.onActivityResult(started.requestCode, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                break;
            case "bluetooth":
                // Any word other than "on" turns Bluetooth off.
                setBluetooth(rest.equals("on"));
                break;
            case "lock":
                // The runner keeps no reference to the StandInLock; the step only builds it from
                // the JSON that follows the word "lock".
                new StandInLock(new JSONObject(rest));
                break;
            case "restart":
                // A restart keeps the Robolectric application and its storage but replaces the
                // activity, the CordovaInterfaceImpl and the plugin.
                start();
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + line);
        }
        // Drained after every step, including ones that may already have drained, so nothing due
        // now is left for the next step.
        idle();
    }

    /** One cordova.exec, handled as PluginManager.exec does. */
    private void execute(String action, String args) {
        // Pre-increment, so the first call is #1.
        int number = ++calls;
        CallbackContext callbackContext = new ScriptCallbackContext(number, action, generation);
        try {
            // Follows PluginManager: false means INVALID_ACTION, a JSONException becomes
            // JSON_EXCEPTION with its message, and any other exception becomes an error result.
            if (!plugin.execute(action, args, callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    /** The adapter changes state and ACTION_STATE_CHANGED is broadcast, passing the turning state. */
    private void setBluetooth(boolean on) {
        // Each direction passes through its turning state, e.g. turning on from off broadcasts
        // TURNING_ON with previous OFF, then ON with previous TURNING_ON.
        int[] states = on
                ? new int[] {BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}
                : new int[] {BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF};
        for (int state : states) {
            int previous = adapter().getState();
            shadowOf(adapter()).setState(state);
            Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
            intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
            intent.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous);
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
            // Receivers handle each state before the adapter moves to the next.
            idle();
        }
    }

    /**
     * Looked up again on every use from the application's BluetoothManager.
     */
    private static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Runs only tasks that are due now; delayed tasks wait for a "wait" step to move the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stands in for the web view's side of one JavaScript callback. */
    private class ScriptCallbackContext extends CallbackContext {
        private final int number;
        private final String action;
        private final int startedIn;

        ScriptCallbackContext(int number, String action, int startedIn) {
            // The callback id is the action plus the call number, e.g. "startScan3"; no web view
            // is attached.
            super(action + number, null);
            this.number = number;
            this.action = action;
            this.startedIn = startedIn;
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Results sent by a plugin from before the latest restart are silently dropped.
            if (startedIn != generation) {
                return;
            }
            // The status code is looked up by its position in the Status enum, and getMessage
            // returns the message JSON-encoded, so a string appears quoted, e.g. "#3 stopScan OK
            // keep=false "OK"".
            String line = String.format("#%d %s %s keep=%b %s", number, action,
                    PluginResult.Status.values()[result.getStatus()].name(), result.getKeepCallback(), result.getMessage());
            output.add(line);
            out.println(line);
        }
    }
}
