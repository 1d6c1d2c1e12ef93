/*
 * Event holds one recorded lock action: its identity, lock and door, type, user and device
 * details, a sequence number, a session correlation id, a timestamp and an optional typed payload.
 * New events get a random id and the current time. The JSON constructor restores an event written
 * by toJSON, with the type and payload resolved by the caller. Subclasses extend toJSON with their
 * own fields.
 */
package com.pribetec.konnect.events;

import com.eclipsesource.json.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Event {

    /**
     * Key names used by toJSON, the JSON constructor, subclasses and EventFactory, so all of them
     * read and write the same layout.
     */
    public static class Keys {
        public static String eventId = "eventId";
        public static String lockID = "lockID";
        public static String doorId = "doorId";
        public static String type = "type";
        public static String userId = "userId";
        public static String deviceUuid = "deviceUuid";
        public static String appVersion = "appVersion";
        public static String sequence = "sequence";
        public static String correlationId = "correlationId";
        public static String timestamp = "timestamp";
        public static String eventData = "eventData";
    }

    public String eventId;
    public long lockID;
    /**
     * Boxed so that a missing door can be null and left out of the JSON.
     */
    public Integer doorId;
    public EventType type;
    public int userId;
    public String deviceUuid;
    public String appVersion;
    /**
     * Zero until EventManager assigns it when the event is added.
     */
    public int sequence;
    public String correlationId;
    public String timestamp;
    public IEventData eventData;

    public Event(long lockID, Integer doorId, EventType eventType, IEventData eventData) {
        // A fresh random UUID per event; EventManager uses it as the map key.
        this.eventId = UUID.randomUUID().toString();
        this.lockID = lockID;
        this.doorId = doorId;
        this.type = eventType;
        this.eventData = eventData;
        SetTimestamp();
    }

    public Event(long lockID, Integer doorId, EventType eventType) {
        this(lockID, doorId, eventType, null);
    }

    /**
     * Rebuilds an event from JSON. Every key except doorId must be present; the user details and
     * correlationId may be JSON null.
     */
    public Event(JsonObject jsonObject, EventType eventType, IEventData eventData) {
        eventId = jsonObject.getString(Keys.eventId, null);
        lockID = jsonObject.getLong(Keys.lockID, 0);
        userId = jsonObject.getInt(Keys.userId, 0);
        deviceUuid = jsonObject.get(Keys.deviceUuid).isNull() ? null : jsonObject.getString(Keys.deviceUuid, null);
        appVersion = jsonObject.get(Keys.appVersion).isNull() ? null : jsonObject.getString(Keys.appVersion, null);
        sequence = jsonObject.getInt(Keys.sequence, 0);
        correlationId = jsonObject.get(Keys.correlationId).isNull() ? null : jsonObject.getString(Keys.correlationId, null);
        timestamp = jsonObject.getString(Keys.timestamp, null);
        // An absent doorId leaves the field null, matching toJSON, which omits the key when the
        // field is null.
        if(jsonObject.get(Keys.doorId) != null) {
            doorId = jsonObject.getInt(Keys.doorId, 0);
        }
        type = eventType;
        this.eventData = eventData;
    }

    public void SetTimestamp() {
        // Local time to the millisecond with a numeric zone offset, such as a value ending in
        // ".123+0100". Locale.US keeps the digits ASCII whatever the device locale. EventManager
        // calls this again to refresh a repeated sync failure.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        timestamp = df.format(new Date());
    }

    public JsonObject toJSON() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add(Keys.eventId, eventId);
        jsonObject.add(Keys.lockID, lockID);
        if(doorId != null) {
            jsonObject.add(Keys.doorId, doorId.intValue());
        }
        // Written as the enum constant name so EventFactory can parse it back with Enum.valueOf.
        jsonObject.add(Keys.type, type.name());
        jsonObject.add(Keys.userId, userId);
        jsonObject.add(Keys.deviceUuid, deviceUuid);
        jsonObject.add(Keys.appVersion, appVersion);
        jsonObject.add(Keys.sequence, sequence);
        jsonObject.add(Keys.correlationId, correlationId);
        jsonObject.add(Keys.timestamp, timestamp);
        if(eventData != null) {
            jsonObject.add(Keys.eventData, eventData.toJSON());
        }
        return jsonObject;
    }
}
