package com.pribetec.konnect.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pribetec.konnect.utils.LockUtils;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scanning, opening and the session actions, against stand-in locks. */
@RunWith(RobolectricTestRunner.class)
public class LockFlowTest extends PluginScript {
    /**
     * The replacement key as hex; 32 digits make one 16-byte AES block.
     */
    private static final String NEW_KEY = "ffeeddccbbaa99887766554433221100";

    private JSONObject openResult(int call) throws Exception {
        // A call may send several lockOpenResult messages; the latest is the final outcome.
        List<JSONObject> results = typed(call, "lockOpenResult");
        return results.get(results.size() - 1);
    }

    private static String encrypted(String newKey, String underKey) throws Exception {
        // ECB with no padding needs whole 16-byte blocks, so NEW_KEY's 16 bytes encrypt to exactly
        // one block, returned as 32 upper-case hex digits.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(LockUtils.toByteArray(underKey), "AES"));
        return LockUtils.ByteArrayToString(cipher.doFinal(LockUtils.toByteArray(newKey)));
    }

    @Test
    public void startScanReportsEachLockTypeThenStops() throws Exception {
        // Ids come from the names read as hex: "1A2B" is 6699, "2B" is 43, "3C" is 60 and "4D" is
        // 77; "printer" is not hex and does not appear among the found locks.
        int call = scan(lock("1A2B", 1, "0.20.1", ""), lock("2B", 2, "1.0.0", ""), lock("3C", 3, "0.0.0", ""),
                lock("4D", 4, "0.10.0", ""), lock("printer", 5, "0.20.1", ""));
        List<String> found = new ArrayList<>();
        for (String result : results(call)) {
            if (result.startsWith("OK")) {
                // A found lock arrives as "OK keep=true {json}", so the third space-separated part
                // is the lock's JSON.
                JSONObject lock = new JSONObject(result.split(" ", 3)[2]);
                found.add(lock.getLong("id") + " " + lock.getString("firmwareVersion") + " " + lock.getString("lockType"));
            }
        }
        assertEquals(List.of("6699 0.20.1 Elelock", "43 1.0.0 ElelockWithBootloader", "60 0.0.0 Pi", "77 0.10.0 Peacock"), found);
        // The scan ends through the same kept callback, with an ERROR result saying STOPPED.
        assertEquals("ERROR keep=true \"STOPPED\"", last(call));
    }

    @Test
    public void stopScanEndsTheScan() throws Exception {
        scan(lock("1A2B", 1, "0.20.1", ""));
        // run returns the number of its last call, so call - 1 is the startScan.
        int call = run("call startScan [30]", "call stopScan", "wait 2");
        assertEquals("ERROR keep=true \"STOPPED\"", last(call - 1));
        assertEquals("OK keep=false \"OK\"", last(call));
    }

    @Test
    public void scanStopsWhenBluetoothIsOffDuringItOrBeforeIt() throws Exception {
        // Permission is granted once here; the second scan, with Bluetooth already off, needs no
        // permission step and still gives NO_RESULT and then STOPPED.
        int during = run("call startScan [2]", "permission grant", "bluetooth off", "wait 3");
        assertEquals("ERROR keep=true \"STOPPED\"", last(during));
        int before = run("call startScan [2]", "wait 3");
        assertEquals(List.of("NO_RESULT keep=true \"No result\"", "ERROR keep=true \"STOPPED\""), results(before));
    }

    @Test
    public void openLockOpensAnElelockAndFollowsItUntilClosed() throws Exception {
        scan(lock("1A2B", 1, "0.20.1", ", \"battery1\": 80, \"battery2\": 75, \"health1\": 90, \"health2\": 85, "
                + "\"secondary\": [{\"id\": 7, \"open\": true, \"battery\": 60}]"));
        int call = run(open(6699, ", \"lastKnownLogId\": 0"), "wait 3");
        JSONObject result = openResult(call);
        assertTrue(result.getBoolean("open"));
        assertEquals(80, result.getInt("battery1Status"));
        assertEquals(85, result.getInt("battery2Health"));
        assertEquals(1, result.getInt("currentLogId"));
        // Index 5 is the sixth step of the open sequence.
        assertEquals("OpenDoor", result.getJSONArray("doorOpenSteps").getJSONObject(5).getString("step"));
        JSONObject secondary = typed(call, "secondaryLockStatus").get(0).getJSONArray("secondaryLocks").getJSONObject(0);
        assertEquals(7, secondary.getInt("id"));
        assertTrue(secondary.getBoolean("isOpen"));
        // After 3 seconds the door is still open; after 5 more it has closed exactly once.
        assertTrue(typed(call, "lockClosed").isEmpty());

        run("wait 5");
        assertEquals(1, typed(call, "lockClosed").size());
        JSONObject events = getEvents();
        assertFalse(events.getBoolean("sessionActive"));
        String session = events("DoorUnlocked").get(0).getString("correlationId");
        // Every event of the session shares the DoorUnlocked correlation id.
        for (String type : new String[] {"StatusUpdate", "LogsRetrieved", "DoorLocked"}) {
            assertEquals(session, events(type).get(0).getString("correlationId"));
        }
        String log = events("LogsRetrieved").get(0).getJSONObject("eventData").getJSONArray("entries").getString(0);
        // The log text is the assertion message, so a failure shows the whole entry.
        assertTrue(log, log.startsWith("01000000010000002A"));
    }

    @Test
    public void openLockWorksForTheBootloaderAndPiVariants() throws Exception {
        scan(lock("2B", 2, "1.0.0", ""), lock("3C", 3, "0.0.0", ""));
        // Each lock is opened and then given 9 seconds to close before the next one.
        for (long id : new long[] {0x2B, 0x3C}) {
            int call = run(open(id, ""), "wait 9");
            assertTrue(openResult(call).getBoolean("open"));
            assertEquals(1, typed(call, "lockClosed").size());
        }
    }

    @Test
    public void openLockOnAPeacockWaitsForItToAdvertiseThenReadsItsLogs() throws Exception {
        scan(lock("4D", 4, "0.10.0", ", \"closesAfter\": 3"));
        // The Peacock has closesAfter 3, so after 1 second it reports open but not closed, and it
        // has closed within the next 5 seconds.
        int call = run(open(0x4D, ", \"lastKnownLogId\": 0"), "wait 1");
        assertTrue(openResult(call).getBoolean("open"));
        assertTrue(typed(call, "lockClosed").isEmpty());
        run("wait 5");
        assertEquals(1, typed(call, "lockClosed").size());
        JSONObject logs = events("LogsRetrieved").get(0).getJSONObject("eventData");
        assertTrue(logs.getJSONArray("entries").getString(0).startsWith("0100000001000000"));
        assertEquals(1, events("DoorLocked").size());
    }

    @Test
    public void keyChangeIsAppliedAndTheNewKeyOpensTheLock() throws Exception {
        scan(lock("1A2B", 1, "0.20.1", ""));
        // The new key travels encrypted under the lock's current key KEY; the lock accepts it and
        // still opens.
        int call = run(open(6699, ", \"newKey\": \"" + NEW_KEY + "\", \"newKeyEncrypted\": \"" + encrypted(NEW_KEY, KEY) + "\""), "wait 9");
        assertEquals("Ok", openResult(call).getString("lockKeyChangeResult"));
        assertTrue(openResult(call).getBoolean("open"));
        assertEquals(1, events("AccessCodeChangeInitiated").size());
        assertEquals(KEY, events("AccessCodeChanged").get(0).getJSONObject("eventData").getString("previousCode"));

        // Putting NEW_KEY in place of KEY in the open request now signs in, while the old key
        // fails.
        int again = run(open(6699, "").replace(KEY, NEW_KEY), "wait 2");
        assertTrue(openResult(again).getBoolean("open"));
        int oldKey = run(open(6699, ""), "wait 9");
        assertEquals("Sign in failed", openResult(oldKey).getString("errorMessage"));
    }

    @Test
    public void keyChangeAgainstALockThatHasTheNewKeyIsAlreadyChanged() throws Exception {
        scan(lock("1A2B", 1, "0.20.1", "").replace(KEY, NEW_KEY));
        int call = run(open(6699, ", \"newKey\": \"" + NEW_KEY + "\", \"newKeyEncrypted\": \"" + encrypted(NEW_KEY, KEY) + "\""), "wait 3");
        assertEquals("AlreadyChanged", openResult(call).getString("lockKeyChangeResult"));
        assertTrue(openResult(call).getBoolean("open"));
    }

    @Test
    public void keyChangeWithAPayloadOfTheWrongLengthFails() throws Exception {
        scan(lock("1A2B", 1, "0.20.1", ""));
        // "0011" is 2 bytes, not the 16 a key needs, so the change fails, the door stays shut and
        // a checksum failure event is stored.
        int call = run(open(6699, ", \"newKey\": \"" + NEW_KEY + "\", \"newKeyEncrypted\": \"0011\""), "wait 3");
        JSONObject result = openResult(call);
        assertEquals("Failed", result.getString("lockKeyChangeResult"));
        assertFalse(result.getBoolean("open"));
        assertEquals(1, events("AccessCodeChangeFailedChecksum").size());
    }

    @Test
    public void openLockFailsForAWrongKeyAnUnknownLockAndAnUnreachableLock() throws Exception {
        // The first lock holds NEW_KEY while the request sends KEY; the second cannot be reached;
        // 0x99 was never scanned.
        scan(lock("1A2B", 1, "0.20.1", "").replace(KEY, NEW_KEY), lock("2B", 2, "0.20.1", ", \"reachable\": false"));
        assertEquals("Sign in failed", openResult(run(open(6699, ""), "wait 2")).getString("errorMessage"));
        assertEquals("Unknown Lock", openResult(run(open(0x99, ""), "wait 1")).getString("errorMessage"));

        int unreachable = run(open(0x2B, ""), "wait 5");
        JSONObject result = openResult(unreachable);
        assertEquals("Unable to connect to lock", result.getString("errorMessage"));
        // Five connection attempts fit in the 5 second wait before the plugin gives up.
        assertEquals(5, result.getInt("connectionAttempts"));
        assertEquals("Unable to connect to lock", events("DoorConnectFail").get(0).getJSONObject("eventData").getJSONObject("error").getString("name"));
    }

    @Test
    public void bluetoothOffWhileOpenReportsTheLockClosed() throws Exception {
        scan(lock("1A2B", 1, "0.20.1", ", \"closesAfter\": 60"));
        int call = run(open(6699, ""), "wait 2", "bluetooth off", "wait 1");
        String reason = "Lost connection with lock, BleState: Off";
        // The same reason text is reported to the caller and stored as the forced close reason.
        assertEquals(reason, typed(call, "lockClosed").get(0).getString("reason"));
        assertEquals(reason, events("DoorLocked").get(0).getJSONObject("eventData").getString("forceClosedReason"));
    }

    @Test
    public void closeLockEndsTheAutoSessionAndDisconnectStopsPolling() throws Exception {
        scan(lock("1A2B", 1, "0.20.1", ", \"closesAfter\": 60"), lock("2B", 2, "0.20.1", ", \"closesAfter\": 60"));
        run(open(6699, ""), "wait 2");
        // The third argument, "Left open", is stored as the forced close reason.
        assertEquals("OK keep=false \"OK\"", last(run("call closeLock [6699, 3, \"Left open\"]")));
        assertEquals("Left open", events("DoorLocked").get(0).getJSONObject("eventData").getString("forceClosedReason"));
        assertFalse(getEvents().getBoolean("sessionActive"));

        int opened = run(open(0x2B, ""), "wait 2");
        assertEquals("OK keep=false \"OK\"", last(run("call disconnect", "wait 3")));
        int before = results(opened).size();
        run("wait 10");
        // No new results arrive for the disconnected lock over 10 seconds, and it is never
        // reported closed.
        assertEquals(before, results(opened).size());
        assertTrue(typed(opened, "lockClosed").isEmpty());
    }

    @Test
    public void sessionActionsWhileALockIsOpen() throws Exception {
        scan(lock("1A2B", 1, "0.20.1", ", \"closesAfter\": 60"));
        run(open(6699, ""), "wait 2");
        assertTrue(getEvents().getBoolean("sessionActive"));
        String id = events("DoorUnlocked").get(0).getString("eventId");
        run("call removeEvents [[\"" + id + "\"]]");
        // The session's own DoorUnlocked event is not removed while the session is open.
        assertEquals(1, events("DoorUnlocked").size());

        // B1 and B2 go into one automatic ScannedIn event, B3 is manual and starts a second one;
        // then B1 is removed and B2's quantity set to 5.
        run("call addBarcode [6699, \"ScannedIn\", false, \"B1\", 7, \"O-1\", null, 1]",
                "call addBarcode [6699, \"ScannedIn\", false, \"B2\", 8, \"O-1\", null, 1]",
                "call addBarcode [6699, \"ScannedIn\", true, \"B3\", null, null, null, null]",
                "call addBarcode [6699, \"ScannedOut\", false, \"B1\", 7, \"O-1\", null, 1]",
                "call removeBarcode [6699, \"ScannedIn\", \"B1\", \"\"]",
                "call updateBarcodeQuantity [6699, \"ScannedIn\", \"B2\", 1, 5, null]");
        List<JSONObject> scannedIn = events("ScannedIn");
        assertEquals(2, scannedIn.size());
        JSONObject automatic = scannedIn.get(0).getJSONObject("eventData");
        assertFalse(automatic.getBoolean("manuallyEntered"));
        assertEquals(1, automatic.getJSONArray("barcodes").length());
        assertEquals(5, automatic.getJSONArray("barcodes").getJSONObject(0).getInt("quantity"));
        assertEquals(1, events("ScannedOut").size());

        run("call addSyncFailedEvent [\"timeout\"]", "call addSyncFailedEvent [\"timeout\"]", "call addSyncFailedEvent [\"timeout\"]",
                "call addSyncFailedEvent [\"offline\"]");
        // Four sync-failure calls leave three stored events.
        assertEquals(3, events("SyncFailed").size());

        // The session is switched to manual before closeSession ends it.
        run("call changeSessionToManual [6699]", "call closeSession [6699]");
        assertFalse(getEvents().getBoolean("sessionActive"));
    }
}
