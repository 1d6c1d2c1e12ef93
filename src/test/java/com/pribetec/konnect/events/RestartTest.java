package com.pribetec.konnect.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pribetec.konnect.plugins.PluginScript;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Events and sessions saved to konnect.json come back when the app restarts. */
@RunWith(RobolectricTestRunner.class)
public class RestartTest extends PluginScript {

    /** Runs the lines, restarts, and checks that the same events load back. */
    private void assertEventsComeBackAfterRestart(String... lines) throws Exception {
        // Compared as JSON text, so order, every field and every null must match exactly.
        run(lines);
        String before = getEvents().getJSONArray("events").toString();
        run("restart");
        assertEquals(before, getEvents().getJSONArray("events").toString());
    }

    /** Scans for one Elelock and opens it, so lock 6699 has a session. */
    private void openLock(String closesAfter) throws Exception {
        // closesAfter is added to the lock's JSON: "60" keeps the door open for the rest of the
        // test, while "1" lets it close during a later wait.
        scan(lock("1A2B", 1, "0.20.1", ", \"closesAfter\": " + closesAfter));
        run(open(6699, ""), "wait 2");
    }

    @Test
    public void restartLoadsBackEveryEvent() throws Exception {
        assertEventsComeBackAfterRestart("call setEventDetails [42, \"phone-1\", \"2.0.0\"]",
                "call addNotScannedOutEvent [1, 2, \"Lost\", [\"B1\"], [{\"id\": 7, \"name\": \"Gloves\", \"orderIdentifier\": \"O-1\", \"quantity\": 3}]]",
                "call addSyncFailedEvent [\"timeout\"]");
        // A new event after the restart still gets the saved device id, so setEventDetails itself
        // was persisted, not just the events it stamped.
        run("call addNotScannedOutEvent [1, 2, \"Lost again\", [], []]");
        assertEquals("phone-1", events("NotScannedOut").get(1).getString("deviceUuid"));
    }

    @Test
    public void nullFieldsStayNull() throws Exception {
        // No setEventDetails, no ANDROID_ID and no session: user details and correlationId are null.
        assertEventsComeBackAfterRestart("call addNotScannedOutEvent [1, 2, \"Lost\", [], []]");
        // The missing correlation id comes back as JSON null, not as the text "null".
        assertTrue(events("NotScannedOut").get(0).isNull("correlationId"));
    }

    @Test
    public void customEventDataComesBack() throws Exception {
        assertEventsComeBackAfterRestart("call setEventDetails [42, \"phone-1\", \"2.0.0\"]",
                "call addCustomEvent [1, 2, \"Visit\", \"hello\"]");
        assertEquals("hello", events("Visit").get(0).getString("eventData"));
    }

    @Test
    public void barcodeWithOnlyItsBarcodeComesBackTheSame() throws Exception {
        openLock("60");
        // Both barcodes land in the same StockCheck event; the first, with all optional fields
        // null, must serialise back as exactly {"barcode":"B1"}, while the second keeps its
        // quantity of 2.
        run("call addBarcode [6699, \"StockCheck\", false, \"B1\", null, null, null, null]",
                "call addBarcode [6699, \"StockCheck\", false, \"B2\", 7, null, null, 2]",
                "restart");
        JSONObject data = events("StockCheck").get(0).getJSONObject("eventData");
        assertEquals("{\"barcode\":\"B1\"}", data.getJSONArray("barcodes").getJSONObject(0).toString());
        assertEquals(2, data.getJSONArray("barcodes").getJSONObject(1).getInt("quantity"));
    }

    @Test
    public void removedBarcodeStaysRemoved() throws Exception {
        openLock("60");
        run("call addBarcode [6699, \"ScannedIn\", false, \"B1\", null, null, null, null]",
                "call addBarcode [6699, \"ScannedIn\", false, \"B2\", null, null, null, null]",
                "call removeBarcode [6699, \"ScannedIn\", \"B2\", \"\"]", "restart");
        // Only B1 remains, so the removal itself was saved.
        assertEquals(1, events("ScannedIn").get(0).getJSONObject("eventData").getJSONArray("barcodes").length());
    }

    @Test
    public void doorLockedWithNoReasonComesBack() throws Exception {
        // With closesAfter 1, the door closes on its own during the 3 second wait, so this
        // DoorLocked is a normal close and not a forced one.
        openLock("1");
        assertEventsComeBackAfterRestart("wait 3");
        assertFalse(events("DoorLocked").get(0).getJSONObject("eventData").getBoolean("forceClose"));
    }

    @Test
    public void staleAutoSessionExpiresAndItsDoorIsLocked() throws Exception {
        openLock("60");
        String session = events("DoorUnlocked").get(0).getString("correlationId");
        // The session was still open at restart because closesAfter was 60.
        run("restart");
        assertFalse(getEvents().getBoolean("sessionActive"));
        assertEquals(session, events("LockSessionExpired").get(0).getString("correlationId"));
        JSONObject locked = events("DoorLocked").get(0);
        assertEquals(session, locked.getString("correlationId"));
        assertEquals("Stale session cleared", locked.getJSONObject("eventData").getString("forceClosedReason"));
        // The restart does not log a second DoorUnlocked for the expired session.
        assertEquals(1, events("DoorUnlocked").size());
    }

    @Test
    public void staleManualSessionDiscardsItsEvents() throws Exception {
        // Added before the session opens, so it is not one of the session's events.
        run("call addCustomEvent [9, 1, \"Other\", \"kept\"]");
        openLock("60");
        run("call changeSessionToManual [6699]", "call addBarcode [6699, \"ScannedIn\", false, \"B1\", null, null, null, null]", "restart");
        List<JSONObject> events = events(null);
        // Only the earlier event and the expiry remain; the session's DoorUnlocked and its
        // ScannedIn barcode are gone.
        assertEquals(2, events.size());
        assertEquals("Other", events.get(0).getString("type"));
        assertEquals("LockSessionExpired", events.get(1).getString("type"));
    }
}
