/*
 * Barcode events keep a list of BarcodeDetail records inside a BarcodeEventData payload. Callers
 * add records, remove them, or change their quantity in place, and EventManager saves the change
 * afterwards. A new event starts from one detail and a manuallyEntered flag. The JSON constructor
 * takes a payload already built by EventDataFactory. Every accessor casts eventData, so it must be
 * a BarcodeEventData.
 */
package com.pribetec.konnect.events;

import com.pribetec.konnect.events.Data.BarcodeDetail;
import com.pribetec.konnect.events.Data.BarcodeEventData;
import com.pribetec.konnect.logging.ILog;
import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class BarcodeEvent extends Event {

    private static final String TAG = EventManager.class.getSimpleName();

    public BarcodeEvent(long lockID, int doorId, EventType eventType, boolean manuallyEntered, BarcodeDetail barcodeDetail) {
        super(lockID, doorId, eventType, new BarcodeEventData(manuallyEntered, barcodeDetail));
    }

    public BarcodeEvent(JsonObject jsonObject, EventType eventType, IEventData eventData) {
        super(jsonObject, eventType, eventData);
    }

    /**
     * Deletes at most one record. With an empty orderIdentifier it removes the first record whose
     * barcode matches; otherwise it removes the first record whose barcode and order identifier
     * both match. A barcode that is not found leaves the list unchanged.
     */
    public void remove(String barcode, String orderIdentifier) {
        BarcodeEventData barcodeEventData = getBarcodeEventData();
        for(BarcodeDetail barcodeDetail : barcodeEventData.barcodes) {
            if (barcodeDetail.barcode.equals(barcode)) {

                // If no order identifier was passed-in, then remove the first record by barcode.
                if (orderIdentifier.equals("")) {
                    // The loop stops right after the removal, so the iterator is never advanced
                    // over the changed list.
                    barcodeEventData.barcodes.remove(barcodeDetail);
                    break;
                }

                // Otherwise, only remove the record by barcode that has a matching order identifier.
                if (orderIdentifier.equals(barcodeDetail.orderIdentifier)) {
                    barcodeEventData.barcodes.remove(barcodeDetail);
                    break;
                }
            }
        }
    }

    /**
     * Counts null, whitespace-only text and the literal strings "null" or "NULL" as no value; for
     * example, "  " and "NULL" both count as empty.
     */
    private boolean isNullBlankOrTheStringNull(String value) {
        return (value == null) || value.trim().isEmpty() || value.equals("null") || value.equals("NULL");
    }

    /**
     * Changes the quantity of the first record matching both barcode and currentQuantity. For
     * example, barcode "A" at quantity 2 becomes 5, and other records with quantity 2 are left
     * alone. A usable orderIdentifier also requires the record's own identifier to match, so
     * records without one are then skipped.
     */
    public void updateQuantity(String barcode, Integer currentQuantity, Integer newQuantity, String orderIdentifier, ILog logger) {
        boolean orderIdentifierIsNullOrEmpty = isNullBlankOrTheStringNull(orderIdentifier);
        BarcodeEventData barcodeEventData = getBarcodeEventData();
        for(BarcodeDetail barcodeDetail : barcodeEventData.barcodes) {
            if (orderIdentifierIsNullOrEmpty) {
                if (barcodeDetail.barcode.equals(barcode) && barcodeDetail.quantity.equals(currentQuantity)) {
                    barcodeDetail.quantity = newQuantity;
                    break;
                }
            } else {
                if (barcodeDetail.barcode.equals(barcode) && barcodeDetail.quantity.equals(currentQuantity) && barcodeDetail.orderIdentifier != null && barcodeDetail.orderIdentifier.equals(orderIdentifier)) {
                    barcodeDetail.quantity = newQuantity;
                    break;
                }
            }
        }
    }

    public void add(BarcodeDetail barcodeDetail) {
        getBarcodeEventData().barcodes.add(barcodeDetail);
    }

    /**
     * Unchecked cast; a payload of any other type throws ClassCastException here.
     */
    public BarcodeEventData getBarcodeEventData() {
        return (BarcodeEventData) eventData;
    }

    /**
     * Returns a new list of the barcode strings in record order, duplicates included.
     */
    public List<String> getBarcodes() {
        List<String> result = new ArrayList<>();
        BarcodeEventData eventData = getBarcodeEventData();
        for(BarcodeDetail detail : eventData.barcodes) {
            result.add(detail.barcode);
        }
        return result;
    }
}
