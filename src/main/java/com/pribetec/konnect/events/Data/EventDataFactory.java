/*
 * Turns the raw JSON data of an incoming event into the typed payload class for its EventType. The
 * caller passes both the data value and the already-known type. The factory only dispatches, and
 * each payload's JsonObject constructor does the parsing.
 */
package com.pribetec.konnect.events.Data;

import com.pribetec.konnect.events.EventType;
import com.pribetec.konnect.events.IEventData;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class EventDataFactory {

    /**
     * Returns null when value is null or not an object. It also returns null for Custom,
     * DoorUnlocked, AccessCodeChangeInitiated and AccessCodeChangeFailedChecksum, which have no
     * case. eventType must be non-null whenever value is an object, since switching on null throws
     * NullPointerException.
     */
    public static IEventData Create(JsonValue value, EventType eventType) {

        IEventData data = null;

        // Only a JSON object is a payload; a custom event's plain string data is read by CustomEvent.
        if (value != null && value.isObject()) {

            JsonObject source = value.asObject();

            switch (eventType) {
                case AccessCodeChanged:
                    data = new AccessCodeChangedEventData(source);
                    break;
                // The five scan and stock-check types share one payload shape, BarcodeEventData.
                case ScannedIn:
                case ScannedOut:
                case ScannedInNsi:
                case ScannedOutNsi:
                case StockCheck:
                    data = new BarcodeEventData(source);
                    break;
                case DoorConnectFail:
                    data = new DoorConnectFailureEventData(source);
                    break;
                case DoorLocked:
                    data = new DoorLockedEventData(source);
                    break;
                case StatusUpdate:
                    data = new StatusUpdateEventData(source);
                    break;
                case LockSessionExpired:
                    data = new LockSessionExpiredData(source);
                    break;
                case LogsRetrieved:
                    data = new LogEntriesEventData(source);
                    break;
                case SyncFailed:
                    data = new SyncFailedData(source);
                    break;
                case NotScannedOut:
                    data = new NotScannedOutEventData(source);
                    break;
            }
        }

        return data;
    }

}
