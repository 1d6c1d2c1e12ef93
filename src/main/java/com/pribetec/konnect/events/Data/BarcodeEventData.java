/*
 * Wraps a list of BarcodeDetail entries and a manual-entry flag as the payload of scan and
 * stock-check events. toJSON nests each detail's own JSON in a "barcodes" array, and the JSON
 * constructor rebuilds the list in the same order.
 */
package com.pribetec.konnect.events.Data;

import com.pribetec.konnect.events.IEventData;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

public class BarcodeEventData implements IEventData {

    public List<BarcodeDetail> barcodes = new ArrayList<>();
    public boolean manuallyEntered;

    public BarcodeEventData(JsonObject source) {

        manuallyEntered = source.getBoolean(Keys.manuallyEntered, false);

        // The barcodes key must be present and hold an array of objects. A missing key makes get
        // return null, and the chained asArray call then fails; a missing manuallyEntered only
        // defaults to false.
        JsonArray jsonArray = source.get(Keys.barcodes).asArray();

        for (JsonValue barcodeObject: jsonArray) {

            barcodes.add(new BarcodeDetail(barcodeObject.asObject()));

        }

    }

    public BarcodeEventData(boolean manuallyEntered, BarcodeDetail barcodeDetail) {

        this.manuallyEntered = manuallyEntered;

        // A null detail leaves the list empty, so toJSON then writes "barcodes":[] instead of
        // omitting the key.
        if (barcodeDetail != null) {
            this.barcodes.add(barcodeDetail);
        }

    }

    @Override
    public JsonObject toJSON() {

        JsonObject json = new JsonObject();

        JsonArray jsonArray = new JsonArray();

        for (BarcodeDetail barcodeDetail: barcodes) {

            jsonArray.add(barcodeDetail.toJSON());

        }

        json.add(Keys.barcodes, jsonArray);
        json.add(Keys.manuallyEntered, manuallyEntered);

        return json;

    }

    static class Keys {

        static String manuallyEntered = "manuallyEntered";
        static String barcodes = "barcodes";

    }

}
