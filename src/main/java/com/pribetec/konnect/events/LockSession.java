/*
 * Identifies a lock session by lock id, door id, a string id and whether it is an auto session,
 * and maps it to and from a flat JSON object. It does not implement IEventData. Its own toJSON
 * writes the same four key names that the JSON constructor reads.
 */
package com.pribetec.konnect.events;

import com.eclipsesource.json.JsonObject;

public class LockSession {

    /**
     * It is held as a long, unlike the int doorId. It is written as a long and read back with
     * getLong, so the full long range survives the JSON round trip.
     */
    public long lockId;
    public int doorId;
    public String id;
    public boolean isAutoSession;

    public LockSession(long lockId, int doorId, String id, boolean isAutoSession) {
        this.lockId = lockId;
        this.doorId = doorId;
        this.id = id;
        this.isAutoSession = isAutoSession;
    }

    /**
     * Every key is expected; a missing one reads as the getter's default.
     */
    public LockSession(JsonObject source) {

        lockId = source.getLong(Keys.lockId, 0);
        doorId = source.getInt(Keys.doorId, 0);
        id = source.getString(Keys.id, null);
        isAutoSession = source.getBoolean(Keys.isAutoSession, false);

    }

    public JsonObject toJSON() {

        JsonObject json = new JsonObject();

        json.add(Keys.lockId, lockId);
        json.add(Keys.doorId, doorId);
        json.add(Keys.id, id);
        json.add(Keys.isAutoSession, isAutoSession);

        return json;

    }

    static class Keys {
        public static String lockId = "lockId";
        public static String doorId = "doorId";
        public static String id = "id";
        public static String isAutoSession = "isAutoSession";
    }

}
