/*
 * Groups the statuses of secondary locks under an id and converts the whole to JSON for reporting
 * through onSecondaryLockStatus.
 */
package com.pribetec.konnect.lock;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondaryLockStatusResult {
    public Long id;
    public List<SecondaryLockStatus> secondaryLocksStatus = new ArrayList<>();

    public JSONObject toJSON() {
        JSONObject jsonResult = new JSONObject();
        try {
            JSONArray lockData = new JSONArray();
            // Each status becomes an object whose lockId is exported under "id". A null top-level
            // id makes org.json leave out the top-level "id" key.
            for (SecondaryLockStatus secondaryLockStatus : this.secondaryLocksStatus) {
                JSONObject jsonSecondaryLockStatus = new JSONObject();
                jsonSecondaryLockStatus.put("id", secondaryLockStatus.lockId);
                jsonSecondaryLockStatus.put("isOpen", secondaryLockStatus.isOpen);
                jsonSecondaryLockStatus.put("batteryStatus", secondaryLockStatus.batteryStatus);

                lockData.put(jsonSecondaryLockStatus);
            }

            jsonResult.put("id", this.id);
            jsonResult.put("secondaryLocks", lockData);
        } catch(JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }
}
