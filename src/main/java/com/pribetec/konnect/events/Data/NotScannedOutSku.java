/*
 * Describes one SKU left not scanned out by id, name, order identifier and quantity, and maps it
 * to and from a flat JSON object. toJSON always writes all four keys, even when name or
 * orderIdentifier is null.
 */
package com.pribetec.konnect.events.Data;

import com.eclipsesource.json.JsonObject;

public class NotScannedOutSku {

    public int id;
    public String name;
    public String orderIdentifier;
    public int quantity;

    public NotScannedOutSku(int id, String name, String orderIdentifier, int quantity) {

        this.id = id;
        this.name = name;
        this.orderIdentifier = orderIdentifier;
        this.quantity = quantity;

    }

    public NotScannedOutSku(JsonObject source) {

        // A missing numeric key reads as 0, and a missing text key reads as null.
        this.id = source.getInt(Keys.id, 0);
        this.name = source.getString(Keys.name, null);
        this.orderIdentifier = source.getString(Keys.orderIdentifier, null);
        this.quantity = source.getInt(Keys.quantity, 0);

    }

    public JsonObject toJSON() {

        JsonObject json = new JsonObject();
        json.add(Keys.id, id);
        json.add(Keys.name, name);
        json.add(Keys.orderIdentifier, orderIdentifier);
        json.add(Keys.quantity, quantity);

        return json;
    }

    static class Keys {

        static String id = "id";
        static String name = "name";
        static String orderIdentifier = "orderIdentifier";
        static String quantity = "quantity";

    }

}
