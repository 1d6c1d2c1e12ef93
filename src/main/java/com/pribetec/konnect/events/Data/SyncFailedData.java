/*
 * Carries the reason a sync failed and maps it to and from a single "reason" key. A missing key
 * reads back as null.
 */
package com.pribetec.konnect.events.Data;

import com.pribetec.konnect.events.IEventData;
import com.eclipsesource.json.JsonObject;

public class SyncFailedData implements IEventData {

    public String reason;

    public SyncFailedData(String reason) {

        this.reason = reason;

    }

    public SyncFailedData(JsonObject source) {

        reason = source.getString(Keys.reason, null);
    }

    @Override
    public JsonObject toJSON() {

        JsonObject json = new JsonObject();
        json.add(Keys.reason, reason);

        return json;
    }

    static class Keys {

        static String reason = "reason";

    }

}
