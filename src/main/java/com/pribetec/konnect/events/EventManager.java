/*
 * EventManager records lock, door and barcode events in memory, keyed by event id, and keeps at
 * most one open lock session per lock id. Each add stamps the event with the current user and
 * device details and the next sequence number. When the lock has a session, the event also gets
 * that session's id as its correlation id and its door as a fallback. Every change rewrites the
 * whole state to konnect.json through IStorage. On construction the cache is loaded and any
 * session found in it is closed as stale. Events can be removed only while no session is open.
 */
package com.pribetec.konnect.events;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.pribetec.konnect.events.Data.AccessCodeChangedEventData;
import com.pribetec.konnect.events.Data.BarcodeDetail;
import com.pribetec.konnect.events.Data.BarcodeEventData;
import com.pribetec.konnect.events.Data.DoorConnectFailureEventData;
import com.pribetec.konnect.events.Data.DoorLockedEventData;
import com.pribetec.konnect.events.Data.LockSessionExpiredData;
import com.pribetec.konnect.events.Data.LogEntriesEventData;
import com.pribetec.konnect.events.Data.NotScannedOutEventData;
import com.pribetec.konnect.events.Data.NotScannedOutSku;
import com.pribetec.konnect.events.Data.StatusUpdateEventData;
import com.pribetec.konnect.events.Data.SyncFailedData;
import com.pribetec.konnect.lock.LockOpenResult;
import com.pribetec.konnect.logging.ILog;
import com.pribetec.konnect.storage.AndroidStorage;
import com.pribetec.konnect.storage.IStorage;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventManager {

    private static final String TAG = EventManager.class.getSimpleName();

    private Context context;
    private Activity activity;
    private ILog logger;
    /**
     * Stamped onto every added event; replaced by setEventDetails and restored from the cache.
     */
    public EventInfo eventInfo = new EventInfo(0, null, null);
    /**
     * Open sessions by lock id; an unlock replaces any session already held for that lock.
     */
    private Map<Long, LockSession> lockSessions = new HashMap<Long, LockSession>();
    /**
     * Unordered; getEvents sorts by sequence wherever order matters.
     */
    private Map<String, Event> events = new HashMap<String, Event>();
    private IStorage storage;

    private static final String FILENAME = "konnect.json";

    /**
     * Loading must come before closeSessions, which works on the sessions just read from storage.
     * Without an activity the context and activity stay null, and setEventDetails cannot then look
     * up the device id.
     */
    public EventManager(Activity activity, ILog logger, IStorage storageImpl) {

        if(activity != null) {
            this.context = activity.getApplicationContext();
            this.activity = activity;
        }
        this.logger = logger;
        this.storage = storageImpl;
        loadCache();
        closeSessions();
    }

    public EventManager(Activity activity, ILog logger) {
        // Needs a non-null activity, since its application context backs the default storage.
        this(activity, logger, new AndroidStorage(activity.getApplicationContext()));
    }

    /**
     * Ends every session restored from storage by counting the DoorUnlocked and DoorLocked events
     * correlated to it. For example, two unlocks and one lock produce an extra DoorLocked event,
     * so the log does not end with the door open. The LockSessionExpired and DoorLocked events are
     * added while the session is still registered, so both carry its id.
     */
    private void closeSessions() {
        for(LockSession session : getLockSessions()) {
            int doorOpenCounts = 0;
            int doorCloseCounts = 0;
            for(Event event: getEvents()){
                if(event.lockID == session.lockId) {
                    if(event.correlationId != null && event.correlationId.equals(session.id)){
                        if(event.type == EventType.DoorUnlocked) {
                            doorOpenCounts++;
                        } else if(event.type == EventType.DoorLocked) {
                            doorCloseCounts++;
                        }
                    }
                }
            }

            // Added first so it takes the session's correlation id; the discard loop below skips
            // this type.
            add(new Event(session.lockId, session.doorId, EventType.LockSessionExpired, new LockSessionExpiredData("Stale session cleared")));

            if(doorCloseCounts < doorOpenCounts){
                addDoorLockedEvent(session.lockId, session.doorId, "Stale session cleared");
            }

            // A manual session loses every correlated event except LockSessionExpired, including a
            // DoorLocked event just added above. getEvents returns a copy, so removing entries
            // from the map does not disturb the loop.
            if(!session.isAutoSession) {
                // discard all events associated to the Lock Session in a manual session mode
                for (Event event : getEvents()) {
                    if (event.lockID == session.lockId) {
                        if (event.correlationId != null && event.correlationId.equals(session.id) && event.type != EventType.LockSessionExpired) {
                            events.remove(event.eventId);
                        }
                    }
                }
            }

            // For an auto session that received a DoorLocked event above, the session is already
            // gone and this has no effect.
            lockSessions.remove(session.lockId);
        }
        // Saves once, even when no session was restored.
        updateCache();
    }

    /**
     * An unknown lock id is ignored, and nothing is saved.
     */
    public void changeSessionType(long lockId, boolean isAutoSession) {
        LockSession lockSession = lockSessions.get(lockId);
        if(lockSession != null) {
            lockSession.isAutoSession = isAutoSession;
            updateCache();
        }
    }

    /**
     * Ends a session without adding any events. Manual sessions end this way, because
     * addDoorLockedEvent keeps them open.
     */
    public void closeSession(long lockId) {
        if(lockSessions.containsKey(lockId)) {
            lockSessions.remove(lockId);
            updateCache();
        }
    }

    /**
     * An empty device id falls back to the Android ANDROID_ID, which needs the activity, and an
     * empty version falls back to "0.0.0". Events already added keep the details they were stamped
     * with.
     */
    public void setEventDetails(int userId, String deviceUuid, String appVersion) {
        if(deviceUuid == null || deviceUuid.isEmpty()) {
            deviceUuid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if(appVersion == null || appVersion.isEmpty()) {
            appVersion = "0.0.0";
        }

        eventInfo = new EventInfo(userId, deviceUuid, appVersion);
        updateCache();
    }

    /**
     * Changes only the user id in place; events added earlier keep their old value.
     */
    public void setUserId(int userId) {
        eventInfo.userId = userId;
        updateCache();
    }

    /**
     * primaryLockId chooses which session the event joins, so a secondary lock's status can share
     * the primary lock's correlation id. When that lock has a session, any correlation id already
     * set on the event is overwritten; otherwise it is kept. A door id is taken from the session
     * only when the event has none.
     */
    private void add(Event event, long primaryLockId) {
        LockSession session = null;
        if(lockSessions.containsKey(primaryLockId)) {
            session = lockSessions.get(primaryLockId);
        }
        if(session != null) {
            event.correlationId = session.id;
        }
        if(event.doorId == null && session != null) {
            event.doorId = session.doorId;
        }
        event.userId = eventInfo.userId;
        event.deviceUuid = eventInfo.deviceUuid;
        event.appVersion = eventInfo.appVersion;
        // The sequence number follows the highest one held, so after removals it never repeats
        // an existing value. For example, with events 1 and 2, removing 1 gives the next event 3.
        Event[] existing = getEvents();
        event.sequence = existing.length == 0 ? 1 : existing[existing.length - 1].sequence + 1;

        logger.debug(TAG, "Add Event " + event.type.name());

        events.put(event.eventId, event);
        // Every add saves the whole state immediately.
        updateCache();
    }

    private void add(Event event) {
        add(event, event.lockID);
    }

    public void addDoorConnectFailureEvent(long lockId, int doorId, String error) {
        add(new Event(lockId, doorId, EventType.DoorConnectFail, new DoorConnectFailureEventData(error)));
    }

    public void addAccessKeyChangeInitiatedEvent(long lockId) {
        // These lock-wide events pass no door, so they take the session's door when one is open.
        add(new Event(lockId, null, EventType.AccessCodeChangeInitiated));
    }

    public void addAccessKeyChangedEvent(long lockId, String previousCode) {
        add(new Event(lockId, null, EventType.AccessCodeChanged, new AccessCodeChangedEventData(previousCode)));
    }

    public void addAccessKeyChangeFailedEvent(long lockId) {
        add(new Event(lockId, null, EventType.AccessCodeChangeFailedChecksum));
    }

    public void addCustomEvent(int lockId, int doorId, String customEventType, String customData) {
        add(new CustomEvent(lockId, doorId, customEventType, customData));
    }

    public void addNotScannedOutEvent(int lockId, int doorId, String description, String[] barcodes, NotScannedOutSku[] skusNotScannedOut ) {
        add(new Event(lockId, doorId, EventType.NotScannedOut, new NotScannedOutEventData(description, barcodes, skusNotScannedOut)));
    }

    /**
     * Attaches a failure to the session of the most recent correlated event that is not itself a
     * SyncFailed. Repeats are capped at two SyncFailed events per correlation id and reason. For
     * example, on a third "timeout" failure no event is added; the later of the two existing ones
     * gets the current time instead. With no correlated event at all, nothing is recorded.
     */
    public void addSyncFailedEvent(String error) {
        Event lastEvent = null;
        for(Event event: getEvents()) {
            // getEvents is sorted, so the last match has the highest sequence.
            if(event.correlationId != null && !event.correlationId.equals("") && event.type != EventType.SyncFailed) {
                lastEvent = event;
            }
        }

        if(lastEvent != null) {
            List<Event> syncFailedEvents = new ArrayList<>();
            for (Event event: getEvents()) {
                if (lastEvent.correlationId.equals(event.correlationId) && event.type == EventType.SyncFailed) {
                    // Expects every SyncFailed event to hold SyncFailedData; reasons are compared
                    // exactly.
                    if(((SyncFailedData)event.eventData).reason.equals(error)) {
                        syncFailedEvents.add(event);
                    }
                }
            }
            if(syncFailedEvents.size() < 2) {
                Event event = new Event(lastEvent.lockID, lastEvent.doorId, EventType.SyncFailed, new SyncFailedData(error));
                // Kept when the lock has no open session; otherwise add replaces it with the open
                // session's id.
                event.correlationId = lastEvent.correlationId;
                add(event);
            } else {
                Event lastSyncFailedEvent = syncFailedEvents.get(syncFailedEvents.size()-1);
                // Only the timestamp changes; the event keeps its sequence and position.
                lastSyncFailedEvent.SetTimestamp();
                updateCache();
            }
        }
    }

    /**
     * Follows the argument order of the status data in addDoorUnlockedEvent: batteryLevel fills
     * both battery slots, with an empty firmware version and an rssi of zero.
     */
    public void addSecondaryLockStatus(long primaryLockId, long lockId, Integer doorId, int batteryLevel, long timeToOpen){
        StatusUpdateEventData eventData = new StatusUpdateEventData(batteryLevel, batteryLevel,"", timeToOpen, 0);
        Event event = new Event(lockId, doorId, EventType.StatusUpdate, eventData);
        add(event, primaryLockId);
    }

    public void addDoorUnlockedEvent(long lockId, Integer doorId, LockOpenResult lockOpenResult, String firmwareVersion, int rssi){

        Event event = new Event(lockId, doorId, EventType.DoorUnlocked);
        // The session is stored before adding, so both the unlock and the status update carry its
        // id and, when doorId is null, its door.
        lockSessions.put(event.lockID, lockOpenResult.lockSession);
        add(event);

        StatusUpdateEventData statusEventData = new StatusUpdateEventData(lockOpenResult.battery1Status, lockOpenResult.battery1Health, firmwareVersion, lockOpenResult.totalTime, rssi);
        Event statusUpdateEvent = new Event(lockId, doorId, EventType.StatusUpdate, statusEventData);
        add(statusUpdateEvent);
    }

    /**
     * The event is added before the session is dropped, so it still carries the session id. Only
     * auto sessions end on locking.
     */
    public void addDoorLockedEvent(long lockId, Integer doorId, String reason){

        IEventData eventData = new DoorLockedEventData(reason);
        Event event = new Event(lockId, doorId, EventType.DoorLocked, eventData);
        add(event);

        if(lockSessions.containsKey(lockId)) {
            LockSession session = lockSessions.get(lockId);
            if(session.isAutoSession) {
                lockSessions.remove(lockId);
                updateCache();
            }
        }
    }

    public void addLockLogs(long lockId, Integer doorId, String[] logs){
        IEventData eventData = new LogEntriesEventData(logs);
        Event event = new Event(lockId, doorId, EventType.LogsRetrieved, eventData);
        add(event);
    }

    /**
     * Types other than the five barcode types are ignored. A session must be open for lockId,
     * because its door is read directly. Scans are appended to one event per session, type and
     * manuallyEntered flag; for example, two barcodes typed in by hand end up in a single
     * ScannedIn event.
     */
    public void addBarcodeEvent(long lockId, EventType eventType, BarcodeDetail eventData, boolean manuallyEntered) {
        if (eventType == EventType.ScannedIn || eventType == EventType.ScannedOut || eventType == EventType.StockCheck || eventType == EventType.ScannedInNsi || eventType == EventType.ScannedOutNsi ) {
            LockSession lockSession = lockSessions.get(lockId);
            Integer doorId = lockSession.doorId;
            BarcodeEvent barcodeEvent = getBarcodeEvent(lockId, eventType, manuallyEntered);
            if (barcodeEvent != null) {
                barcodeEvent.add(eventData);
                // Appending changes an existing event, so it is saved here rather than through
                // add.
                updateCache();
            } else {
                BarcodeEvent newBarcodeEvent = new BarcodeEvent(lockId, doorId, eventType, manuallyEntered, eventData);
                add(newBarcodeEvent);
            }
        }
    }

    public void removeBarcodeEvent(long lockId, EventType eventType, String barcode, String orderIdentifier){
        // Applies to every matching event, so one call can remove a record from both the typed and
        // the scanned event, at most one record from each.
        if (eventType == EventType.ScannedIn || eventType == EventType.ScannedOut || eventType == EventType.StockCheck || eventType == EventType.ScannedInNsi || eventType == EventType.ScannedOutNsi ) {
            // For barcode events, there can be multiple events, one for each manuallyEntered (true,false).
            for(BarcodeEvent barcodeEvent : getBarcodeEvents(lockId, eventType)) {
                barcodeEvent.remove(barcode, orderIdentifier);
            }
            updateCache();
        }
    }

    public void updateBarcodeEventQuantity(long lockId, EventType eventType, String barcode, Integer currentQuantity, Integer newQuantity, String orderIdentifier){
        if (eventType == EventType.ScannedIn || eventType == EventType.ScannedOut || eventType == EventType.StockCheck || eventType == EventType.ScannedInNsi || eventType == EventType.ScannedOutNsi ) {
            // For barcode events, there can be multiple events, one for each manuallyEntered (true,false).
            for(BarcodeEvent barcodeEvent : getBarcodeEvents(lockId, eventType)) {
                barcodeEvent.updateQuantity(barcode, currentQuantity, newQuantity,orderIdentifier, logger);
            }
            updateCache();
        }
    }

    /**
     * Returns an empty array and logs an error when the lock has no session. The cast relies on
     * callers passing only barcode types, whose stored events are built as BarcodeEvent.
     */
    private BarcodeEvent[] getBarcodeEvents(long lockId, EventType eventType) {
        LockSession lockSession = lockSessions.get(lockId);
        List<BarcodeEvent> results = new ArrayList<>();
        if(lockSession == null) {
            logger.error(TAG, "LockSession expected for lockId: " + lockId);
        } else {
            for (Event event : getEvents()) {
                if (event.lockID == lockId && event.correlationId == lockSession.id && event.type == eventType) {
                    results.add((BarcodeEvent) event);
                }
            }
        }
        return results.toArray(new BarcodeEvent[0]);
    }

    /**
     * Returns the first event whose manuallyEntered flag matches, or null so that the caller
     * creates one.
     */
    private BarcodeEvent getBarcodeEvent(long lockId, EventType eventType, boolean manuallyEntered) {
        BarcodeEvent[] resultSet = getBarcodeEvents(lockId, eventType);
        for(BarcodeEvent barcodeEvent : resultSet) {
            BarcodeEventData eventData = barcodeEvent.getBarcodeEventData();
            if(eventData.manuallyEntered == manuallyEntered) {
                return barcodeEvent;
            }
        }
        return null;
    }

    /**
     * Rewrites the full JSON snapshot, so the cost grows with the number of stored events.
     */
    private void updateCache(){
        storage.Save(FILENAME, toJSON().toString());
    }

    /**
     * Reads the layout written by toJSON: eventInfo, sessions and events. A null load leaves
     * everything empty. Any error is logged and stops loading, keeping whatever sessions and
     * events were read before it.
     */
    private void loadCache() {
        try {
            String results =  storage.Load(FILENAME);
            if(results != null){
                JsonObject jsonObject = Json.parse(results).asObject();
                eventInfo = new EventInfo(jsonObject.get("eventInfo").asObject());

                JsonArray jsonValues =  jsonObject.get("sessions").asArray();
                if(jsonValues != null) {
                    for (JsonValue jsonValue : jsonValues) {
                        LockSession session = new LockSession(jsonValue.asObject());
                        lockSessions.put(session.lockId, session);
                    }
                }

                jsonValues =  jsonObject.get("events").asArray();
                for(JsonValue jsonValue : jsonValues) {
                    // EventFactory picks the event class from the stored type name.
                    Event event = EventFactory.Create(jsonValue.asObject());
                    events.put(event.eventId, event);
                }
            }
        } catch (Exception ex) {
            logger.error(TAG, "Error loading cache: " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Returns false while any lock has an open session, so events are not removed mid-session. An
     * unknown id still returns true and saves.
     */
    public boolean remove(String id) {
        if(lockSessions.size() != 0) {
            return false;
        }
        events.remove(id);
        updateCache();
        return true;
    }

    /**
     * Same rule as the single-id remove; the whole list is applied and then saved once.
     */
    public boolean remove(String[] ids) {
        if(lockSessions.size() != 0) {
            return false;
        }

        for(String id : ids) {
            events.remove(id);
        }
        updateCache();
        return true;
    }

    /**
     * Builds a new array on each call, ascending by sequence; events with equal sequences keep an
     * unspecified relative order.
     */
    public Event[] getEvents() {
        Event[] eventsArray = events.values().toArray(new Event[0]);

        // sort ascending by sequence
        Arrays.sort(eventsArray, new Comparator<Event>(){
            public int compare(Event e1, Event e2) {
                return e1.sequence < e2.sequence ? -1 : e1.sequence > e2.sequence ? 1 : 0;
            }
        });

        return eventsArray;
    }

    public String getEventsAsJSON() {
        JsonArray array = new JsonArray();

        // A failing event stops the loop, but the events converted before it are still returned.
        try {
            for (Event event : getEvents()) {
                array.add(event.toJSON());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return array.toString();
    }

    /**
     * Unordered copy of the open sessions.
     */
    public LockSession[] getLockSessions() {
        return lockSessions.values().toArray(new LockSession[0]);
    }

    /**
     * Produces the layout that loadCache reads. On an error the partly filled object is returned
     * and saved as it is.
     */
    private JsonObject toJSON() {
        JsonObject jsonObject = new JsonObject();

        try {
            jsonObject.add("eventInfo", eventInfo.toJSON());

            JsonArray array = new JsonArray();
            for(LockSession session : getLockSessions()) {
                array.add(session.toJSON());
            }
            jsonObject.add("sessions", array);


            array = new JsonArray();
            for (Event event : getEvents()) {
                array.add(event.toJSON());
            }
            jsonObject.add("events", array);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return jsonObject;
    }
}
