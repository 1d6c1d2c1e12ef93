/*
 * Holds the user id, device id and app version that EventManager stamps onto each event it adds,
 * and converts them to and from JSON for the manager's cache.
 */
package com.pribetec.konnect.events;

import com.eclipsesource.json.JsonObject;

public class EventInfo {

    static class Keys {
        static String userId = "userId";
        static String deviceUuid = "deviceUuid";
        static String appVersion = "appVersion";
    }

    public int userId;
    public String deviceUuid;
    public String appVersion;

    public EventInfo(int userId, String deviceUuid, String appVersion) {
        this.userId = userId;
        this.deviceUuid = deviceUuid;
        this.appVersion = appVersion;
    }

    public EventInfo(JsonObject jsonObject){
        // A null object leaves userId at 0 and both strings null.
        if(jsonObject != null) {
            this.userId = jsonObject.getInt(Keys.userId, 0);
            // Both keys must be present; a JSON null becomes a Java null instead of being read as
            // a string.
            this.deviceUuid = jsonObject.get(Keys.deviceUuid).isNull() ? null : jsonObject.getString(Keys.deviceUuid, null);
            this.appVersion = jsonObject.get(Keys.appVersion).isNull() ? null : jsonObject.getString(Keys.appVersion, null);
        }
    }

    public JsonObject toJSON() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add(Keys.userId, userId);
        jsonObject.add(Keys.deviceUuid, deviceUuid);
        jsonObject.add(Keys.appVersion, appVersion);
        return jsonObject;
    }
}
