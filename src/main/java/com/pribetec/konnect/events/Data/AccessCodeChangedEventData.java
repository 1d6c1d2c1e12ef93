/*
 * Carries the previous access code for an AccessCodeChanged event and converts it to and from a
 * one-key JSON object. The String constructor builds it directly, and the JsonObject constructor
 * is the one EventDataFactory calls.
 */
package com.pribetec.konnect.events.Data;

import com.pribetec.konnect.events.IEventData;
import com.eclipsesource.json.JsonObject;

public class AccessCodeChangedEventData implements IEventData {

    public String previousCode;

    public AccessCodeChangedEventData(String previousCode) {

        this.previousCode = previousCode;

    }

    public AccessCodeChangedEventData(JsonObject source) {

        // A missing key leaves previousCode null.
        previousCode = source.getString(Keys.previousCode, null);

    }

    @Override
    public JsonObject toJSON() {

        JsonObject result = new JsonObject();

        result.add(Keys.previousCode, previousCode);

        return result;
    }

    static class Keys {
        static String previousCode = "previousCode";
    }

}
