/*
 * Carries an optional force-close reason for a DoorLocked event and writes a derived forceClose
 * flag beside it.
 */
package com.pribetec.konnect.events.Data;

import com.pribetec.konnect.events.IEventData;
import com.eclipsesource.json.JsonObject;

public class DoorLockedEventData implements IEventData {

    public String forceClosedReason;

    public DoorLockedEventData(String forceClose) {
        this.forceClosedReason = forceClose;
    }

    public DoorLockedEventData(JsonObject source) {

        forceClosedReason = source.getString(Keys.forceClosedReason, null);

    }

    @Override
    public JsonObject toJSON() {

        JsonObject json = new JsonObject();

        boolean forceClose = false;

        // A null or whitespace-only reason such as "  " gives {"forceClose":false} with no reason
        // key. A reason of "Timeout" gives both keys, with forceClose true. The JSON constructor
        // reads only the reason and never the flag.
        if (forceClosedReason != null && !forceClosedReason.trim().isEmpty())  {

            forceClose = true;

            json.add(Keys.forceClosedReason, forceClosedReason);

        }

        json.add(Keys.forceClose, forceClose);

        return json;

    }

    static class Keys {

        static String forceClose = "forceClose";
        static String forceClosedReason = "forceClosedReason";

    }

}
