/*
 * Carries the text of a door connection error. In JSON it is stored as a nested object,
 * {"error":{"name":...}}, not as a flat string.
 */
package com.pribetec.konnect.events.Data;

import com.pribetec.konnect.events.IEventData;
import com.eclipsesource.json.JsonObject;

public class DoorConnectFailureEventData implements IEventData {

    public String error;

    public DoorConnectFailureEventData(String error) {
        this.error = error;
    }

    public DoorConnectFailureEventData(JsonObject source) {

        // The error key must hold an object, and only its name member is read back.
        JsonObject errorObject = source.get(Keys.error).asObject();
        error = errorObject.getString(Keys.name, null);

    }

    @Override
    public JsonObject toJSON() {

        JsonObject result = new JsonObject();

        JsonObject errorObject = new JsonObject();

        errorObject.add(Keys.name, error);

        result.add(Keys.error, errorObject);

        return result;
    }

    static class Keys {

        static String name = "name";
        static String error = "error";

    }

}
