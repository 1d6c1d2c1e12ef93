/*
 * Carries the parameters of one open command for LockManager.openLock, built either from plain
 * values or from a JSON object. doorId is an Integer so it can be absent (null). The other
 * optional values come through the two helpers, which fall back to a default.
 */
package com.pribetec.konnect.lock;

import org.json.JSONException;
import org.json.JSONObject;

public class LockOpenRequest {
    public long lockId;
    public Integer doorId;
    public int userId;
    public String key;
    public String newKey;
    public String newKeyEncrypted;
    public int lastKnownLogId;
    public String correlationId;

    public LockOpenRequest(int id, int doorId, int userId, String key) {
        this.lockId = id;
        this.doorId = doorId;
        this.userId = userId;
        this.key = key;
    }

    /**
     * lockId, userId and key are required. A missing one throws; the error is printed and the
     * fields after it keep their Java defaults, so a missing lockId leaves lastKnownLogId at 0
     * rather than -1.
     */
    public LockOpenRequest(JSONObject jsonRequest) {
        try {
            this.lockId = jsonRequest.getLong("lockId");
            doorId = getInt(jsonRequest, "doorId", null);
            this.userId = jsonRequest.getInt("userId");
            this.key = jsonRequest.getString("key");
            newKey = getString(jsonRequest, "newKey", null);
            newKeyEncrypted = getString(jsonRequest, "newKeyEncrypted", null);
            lastKnownLogId = getInt(jsonRequest, "lastKnownLogId", -1);
            correlationId = getString(jsonRequest, "correlationId", null);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns defaultValue when the key is absent, or when reading it raises a JSONException,
     * which is printed.
     */
    private String getString(JSONObject jsonRequest, String key, String defaultValue) {
        String value = defaultValue;
        try {
            if (jsonRequest.has(key)) {
                value = jsonRequest.getString(key);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return value;
    }

    private Integer getInt(JSONObject jsonRequest, String key, Integer defaultValue) {
        Integer value = defaultValue;
        try {
            if (jsonRequest.has(key)) {
                value = jsonRequest.getInt(key);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return value;
    }
}
