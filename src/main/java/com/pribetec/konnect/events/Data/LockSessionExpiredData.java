/*
 * Carries the reason a lock session expired and maps it to and from a single "reason" key. A
 * missing key reads back as null.
 */
package com.pribetec.konnect.events.Data;

import com.pribetec.konnect.events.IEventData;
import com.eclipsesource.json.JsonObject;

public class LockSessionExpiredData implements IEventData {

    /**
     * It is private and has no getter, so the reason leaves the object only through toJSON.
     */
    private String reason;

    public LockSessionExpiredData(String reason) {

        this.reason = reason;

    }

    public LockSessionExpiredData(JsonObject source) {

        reason = source.getString(Keys.reason, null);

    }

    @Override
    public JsonObject toJSON() {

        JsonObject jsonObject = new JsonObject();
        jsonObject.add(Keys.reason, reason);

        return jsonObject;
    }

    static class Keys {
        static String reason = "reason";
    }

}
