/*
 * Custom events carry a free-form type string and a data string instead of a structured payload.
 * Both are written at the top level of the event JSON and read back by the JSON constructor, which
 * passes null eventData to Event.
 */
package com.pribetec.konnect.events;

import com.eclipsesource.json.JsonObject;

public class CustomEvent extends Event {
    /**
     * The type key is the same "type" key that Event writes the enum name under. When EventFactory
     * finds a stored type that is not an EventType name, it falls back to Custom and builds this
     * class.
     */
    static class Keys {
        static String customEventType = "type";
        static String customEventData = "eventData";
    }

    public String customEventType;
    public String customEventData;

    public CustomEvent(int lockId, int doorId, String customEventType, String customEventData) {
        super(lockId, doorId, EventType.Custom);
        this.customEventType = customEventType;
        this.customEventData = customEventData;
    }

    public CustomEvent(JsonObject jsonObject) {
        super(jsonObject, EventType.Custom, null);
        customEventType = jsonObject.getString(Keys.customEventType, null);
        customEventData = jsonObject.getString(Keys.customEventData, null);
    }

    @Override
    public JsonObject toJSON() {
        // With no structured payload, the base class writes no eventData, so the custom data
        // string fills that key here.
        JsonObject jsonObject = super.toJSON();
        jsonObject.add(Keys.customEventType, customEventType);
        jsonObject.add(Keys.customEventData, customEventData);
        return jsonObject;
    }
}
