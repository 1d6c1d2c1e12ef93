/*
 * Reports the barcodes and SKUs left not scanned out, with a reason, and maps them to and from a
 * JSON object keyed "reason", "barcodes" and "skusNotScannedOut". Each SKU is handed to
 * NotScannedOutSku for its own JSON, and both lists keep their input order.
 */
package com.pribetec.konnect.events.Data;

import com.pribetec.konnect.events.IEventData;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotScannedOutEventData implements IEventData {

    public List<String> barcodes = new ArrayList<>();
    public List<NotScannedOutSku> skusNotScannedOut = new ArrayList<>();
    public String reason;

    public NotScannedOutEventData(JsonObject source) {

        reason = source.getString(Keys.reason, null);
        // Both array keys must be present. get returns null for a missing key, and the chained
        // asArray then throws, while a missing reason only becomes null.
        JsonArray jsonArray = source.get(Keys.barcodes).asArray();

        for (JsonValue barcode: jsonArray) {

            barcodes.add(barcode.asString());
        }

        for (JsonValue value: source.get(Keys.skusNotScannedOut).asArray()) {

            skusNotScannedOut.add(new NotScannedOutSku(value.asObject()));

        }

    }

    public NotScannedOutEventData(String reason, String[] barcodes, NotScannedOutSku[] skusNotScannedOut) {

        this.reason = reason;
        // Arrays.asList gives fixed-size lists backed by the caller's arrays. Adding to or
        // removing from these lists later throws, and changes to the arrays show through.
        this.barcodes = Arrays.asList(barcodes);
        this.skusNotScannedOut = Arrays.asList(skusNotScannedOut);

    }

    @Override
    public JsonObject toJSON() {

        JsonObject json = new JsonObject();

        json.add(Keys.reason, reason);

        JsonArray barcodeArray = new JsonArray();

        for (String barcode: barcodes) {

            barcodeArray.add(barcode);

        }

        json.add(Keys.barcodes, barcodeArray);

        JsonArray jsonArray = new JsonArray();

        for (NotScannedOutSku skuNotScannedOut: skusNotScannedOut) {

            jsonArray.add(skuNotScannedOut.toJSON());

        }

        json.add(Keys.skusNotScannedOut, jsonArray);

        return json;
    }

    static class Keys {

        static String reason = "reason";
        static String barcodes = "barcodes";
        static String skusNotScannedOut = "skusNotScannedOut";

    }


}
