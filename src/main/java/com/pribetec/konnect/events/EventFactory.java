/*
 * Rebuilds a stored event from JSON. The type name picks the EventType, and EventDataFactory turns
 * the eventData value into a payload for that type. The type then decides whether a BarcodeEvent,
 * a CustomEvent or a plain Event is built.
 */
package com.pribetec.konnect.events;

import com.pribetec.konnect.events.Data.EventDataFactory;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class EventFactory {
    public static Event Create(JsonObject jsonObject) {

        EventType eventType;
        try {
            eventType = Enum.valueOf(EventType.class, jsonObject.getString(Event.Keys.type, null));
        } catch(IllegalArgumentException ex){
            // A type name that is not an EventType constant is treated as a custom event.
            eventType = EventType.Custom;
        }

        JsonValue jsonValue = jsonObject.get(Event.Keys.eventData);
        IEventData eventData = EventDataFactory.Create(jsonValue, eventType);

        Event event;
        switch(eventType) {
            case ScannedIn:
            case ScannedOut:
            case StockCheck:
            case ScannedInNsi:
            case ScannedOutNsi:
                event = new BarcodeEvent(jsonObject, eventType, eventData);
                break;
            // CustomEvent reads its own fields and ignores the payload built above.
            case Custom:
                event = new CustomEvent(jsonObject);
                break;
            default:
                event = new Event(jsonObject, eventType, eventData);
        }
        return event;
    }
}
