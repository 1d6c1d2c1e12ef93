/*
 * Holds retrieved log lines as a string array. They are mapped to and from a JSON object whose
 * "entries" array keeps the lines in order.
 */
package com.pribetec.konnect.events.Data;

import com.pribetec.konnect.events.IEventData;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

public class LogEntriesEventData implements IEventData {


    private String[] entries;

    public LogEntriesEventData(String[] entries) {

        this.entries = entries;
    }

    public LogEntriesEventData(JsonObject source) {

        // The entries key must hold an array of JSON strings. A missing key or a non-string
        // element makes the chained calls throw.
        JsonArray array = source.get(Keys.entries).asArray();

        List<String> entryList = new ArrayList<>();

        for (JsonValue entry: array) {

            entryList.add(entry.asString());

        }

        // Passing a zero-length array lets toArray allocate one of the right size.
        entries = entryList.toArray(new String[0]);

    }

    @Override
    public JsonObject toJSON() {

        JsonObject json = new JsonObject();
        JsonArray jsonArray = new JsonArray();

        for (String entry: entries ) {

            jsonArray.add(entry);

        }

        json.add(Keys.entries, jsonArray);

        return json;
    }

    static class Keys {
        static String entries = "entries";
    }

}
