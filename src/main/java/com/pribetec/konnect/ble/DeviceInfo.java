/*
 * Snapshot of one scan result, which can be written as JSON or parsed into advertisement records.
 */
package com.pribetec.konnect.ble;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    public String address;
    public String name;
    public int rssi;
    public int txPower;
    public byte[] scanRecord;

    /**
     * The raw scan record is left out; on a JSONException the trace is printed and the fields
     * added so far are still returned.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put("address", this.address);
            json.put("name", this.name);
            json.put("rssi", this.rssi);
            json.put("txPower", this.txPower);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /** Get ad record list
     */
    public List<ScanRecordParser.AdRecord> getAdRecords() {
        // Parses the raw advertisement bytes that were stored at scan time.
        return ScanRecordParser.AdRecord.parseScanRecord(this.scanRecord);
    }

}
