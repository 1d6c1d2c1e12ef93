/*
 * Holds one scanned barcode with optional SKU, order, details and quantity values, and maps it to
 * and from JSON for BarcodeEventData. The barcode is always written, but the other four fields are
 * written only when non-null. The JSON constructor turns an absent key back into null, so a detail
 * built with just a barcode becomes a one-key object and reads back with four nulls.
 */
package com.pribetec.konnect.events.Data;

import com.eclipsesource.json.JsonObject;

public class BarcodeDetail {

    public String barcode;
    public Integer skuId;
    public String orderIdentifier;
    public String skuDetails;
    public Integer quantity;

    public BarcodeDetail(String barcode) {
        this.barcode = barcode;
    }

    public BarcodeDetail(String barcode, Integer skuId, String orderIdentifier, String skuDetails, Integer quantity) {

        this.barcode = barcode;
        this.skuId = skuId;
        this.orderIdentifier = orderIdentifier;
        this.skuDetails = skuDetails;
        this.quantity = quantity;

    }

    /**
     * Optional fields that toJSON left out read back as null.
     */
    public BarcodeDetail(JsonObject source) {

        this.barcode = source.getString(Keys.barcode, null);
        // The presence check keeps an absent skuId as null instead of 0. The default passed to
        // getInt is never used, because the key is known to exist at that point.
        this.skuId = source.get(Keys.skuId) == null ? null : source.getInt(Keys.skuId, 0);
        this.orderIdentifier = source.getString(Keys.orderIdentifier, null);
        this.skuDetails = source.getString(Keys.skuDetails, null);
        this.quantity = source.get(Keys.quantity) == null ? null : source.getInt(Keys.quantity, 0);

    }

    public JsonObject toJSON() {

        JsonObject json = new JsonObject();

        json.add(Keys.barcode, barcode);
        if (skuId != null) json.add(Keys.skuId, skuId);
        if (orderIdentifier != null) json.add(Keys.orderIdentifier, orderIdentifier);
        if (skuDetails != null) json.add(Keys.skuDetails, skuDetails);
        if (quantity != null) json.add(Keys.quantity, quantity);

        return json;

    }

    static class Keys {

        static String barcode = "barcode";
        static String skuId = "skuId";
        static String orderIdentifier = "orderIdentifier";
        static String skuDetails = "skuDetails";
        static String quantity = "quantity";

    }
}
