/*
 * Tests plugin actions that need no lock: event details and the stored event log, removing events,
 * the Bluetooth enable dialog and adapter state reports, the location permission before a scan,
 * error forwarding, and unknown actions. Each test drives ScriptRunner steps through the run
 * helper and matches results as "STATUS keep=... message" text or reads stored events back as
 * JSON.
 */
package com.pribetec.konnect.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockPluginTest extends PluginScript {

    @Test
    public void setEventDetailsStampsLaterEvents() throws Exception {
        // The details set first are stamped onto the event added after them.
        run("call setEventDetails [7, \"phone-1\", \"2.0.1\"]", "call addCustomEvent [1, 2, \"Visit\", \"hello\"]");
        JSONObject event = events("Visit").get(0);
        assertEquals(7, event.getInt("userId"));
        assertEquals("phone-1", event.getString("deviceUuid"));
        assertEquals("2.0.1", event.getString("appVersion"));
    }

    @Test
    public void setEventDetailsFallsBackToAndroidIdAndVersionZero() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "android-9");
        // Empty device id and app version fall back to ANDROID_ID and "0.0.0".
        run("call setEventDetails [7, \"\", \"\"]", "call addCustomEvent [1, 2, \"Visit\", \"hello\"]");
        JSONObject event = events("Visit").get(0);
        assertEquals("android-9", event.getString("deviceUuid"));
        assertEquals("0.0.0", event.getString("appVersion"));
    }

    @Test
    public void getEventsListsEventsInOrderWithNoSession() throws Exception {
        run("call addCustomEvent [1, 2, \"First\", \"a\"]", "call addCustomEvent [1, 2, \"Second\", \"b\"]");
        JSONObject result = getEvents();
        assertFalse(result.getBoolean("sessionActive"));
        assertEquals("First", result.getJSONArray("events").getJSONObject(0).getString("type"));
        // Sequences count from 1, so the second event has sequence 2.
        assertEquals(2, result.getJSONArray("events").getJSONObject(1).getInt("sequence"));
    }

    @Test
    public void removeEventsDropsTheGivenIds() throws Exception {
        run("call addCustomEvent [1, 2, \"First\", \"a\"]", "call addCustomEvent [1, 2, \"Second\", \"b\"]");
        String id = events("First").get(0).getString("eventId");
        int call = run("call removeEvents [[\"" + id + "\"]]");
        assertEquals("OK keep=false \"OK\"", last(call));
        assertEquals(1, events(null).size());
        assertEquals("Second", events(null).get(0).getString("type"));

        run("call addCustomEvent [1, 2, \"Third\", \"c\"]");
        // The removed event's sequence is not reused: Third gets 3 although only one event
        // remains.
        assertEquals(3, events("Third").get(0).getInt("sequence"));
    }

    @Test
    public void addCustomEventKeepsTypeAndData() throws Exception {
        // After Java unescaping, the script passes the JSON string {"by": "Ann"}, which is stored
        // as raw text and not parsed.
        int call = run("call addCustomEvent [5, 6, \"Cleaning\", \"{\\\"by\\\": \\\"Ann\\\"}\"]");
        assertEquals("OK keep=false \"OK\"", last(call));
        JSONObject event = events("Cleaning").get(0);
        assertEquals(5, event.getInt("lockID"));
        assertEquals(6, event.getInt("doorId"));
        assertEquals("{\"by\": \"Ann\"}", event.getString("eventData"));
    }

    @Test
    public void addNotScannedOutEventKeepsBarcodesAndSkus() throws Exception {
        run("call addNotScannedOutEvent [1, 2, \"Lost\", [\"B1\", \"B2\"], [{\"id\": 7, \"name\": \"Gloves\", \"orderIdentifier\": \"O-1\", \"quantity\": 3}]]");
        JSONObject data = events("NotScannedOut").get(0).getJSONObject("eventData");
        assertEquals("Lost", data.getString("reason"));
        assertEquals("B2", data.getJSONArray("barcodes").getString(1));
        JSONObject sku = data.getJSONArray("skusNotScannedOut").getJSONObject(0);
        assertEquals("Gloves", sku.getString("name"));
        assertEquals(3, sku.getInt("quantity"));
    }

    @Test
    public void enableReportsTheDialogAnswer() throws Exception {
        // Bluetooth is turned off first; answering "ok" turns it back on and the enable call
        // succeeds.
        int accepted = run("bluetooth off", "call enable", "bluetooth-dialog ok");
        assertEquals("OK keep=false \"OK\"", last(accepted));
        int refused = run("call enable", "bluetooth-dialog cancel");
        // Cancelling the dialog ends the call with a final error.
        assertEquals("ERROR keep=false \"Bluetooth not enabled\"", last(refused));
    }

    @Test
    public void onStateChangeReportsEachAdapterState() throws Exception {
        // One kept onStateChange callback reports all four states: two for turning off, two for
        // turning on.
        int call = run("call onStateChange", "bluetooth off", "bluetooth on");
        assertEquals(Arrays.asList("OK keep=true \"TurningOff\"", "OK keep=true \"Off\"", "OK keep=true \"TurningOn\"", "OK keep=true \"On\""),
                results(call));
    }

    @Test
    public void startScanAsksForLocationAndScansOnceGranted() throws Exception {
        int call = run("call startScan [2]");
        // Nothing is sent until the permission request is answered.
        assertTrue(results(call).isEmpty());
        run("permission grant", "wait 3");
        assertEquals(Arrays.asList("NO_RESULT keep=true \"No result\"", "ERROR keep=true \"STOPPED\""), results(call));

        int again = run("call startScan [1]");
        // With permission already granted, a second scan gives NO_RESULT straight away, with no
        // permission step.
        assertEquals("NO_RESULT keep=true \"No result\"", last(again));
    }

    @Test
    public void startScanFailsWhenLocationIsDenied() throws Exception {
        int call = run("call startScan [2]", "permission deny", "wait 3");
        // Denial gives one final error and no scan results.
        assertEquals(Arrays.asList("ERROR keep=false \"Location permission not granted.\""), results(call));
    }

    @Test
    public void onErrorForwardsErrorLogLines() throws Exception {
        int call = run("call onError", "call openLock [{\"lockId\": 99, \"doorId\": 1, \"userId\": 1, \"key\": \"" + KEY + "\"}]");
        // call - 1 is the onError call, which forwards the error log line written when openLock
        // meets unknown lock 99.
        assertEquals("OK keep=true \"Client API Error : LockManager : [openLock] Unknown lockid: 99\"", last(call - 1));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        int call = run("call noSuchAction");
        assertEquals(Arrays.asList("INVALID_ACTION keep=false \"Invalid action\""), results(call));
        // No call was made after this one, so no later call number has any result.
        assertNull(last(call + 1));
    }
}
