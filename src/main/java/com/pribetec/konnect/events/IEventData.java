/*
 * Event payloads implement this, each turning itself into a JSON object through toJSON.
 */
package com.pribetec.konnect.events;

import com.eclipsesource.json.JsonObject;

public interface IEventData {

    public JsonObject toJSON();

}
