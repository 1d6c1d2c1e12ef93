/*
 * Works out a lock's identity and model from a scanned Bluetooth device. The device name is read
 * as a hexadecimal id, the firmware version is built from advertisement data, and that version
 * picks the LockType. LockManager reads the id to decide whether to keep the device.
 */
package com.pribetec.konnect.lock;

import com.pribetec.konnect.ble.DeviceInfo;
import com.pribetec.konnect.ble.ScanRecordParser;
import com.pribetec.konnect.utils.Semver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LockInfo {
    public long id;
    public LockType lockType = LockType.Unknown;
    public Semver firmwareVersion;
    public DeviceInfo deviceInfo;

    public LockInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;

        // A name such as "1A2F" gives id 6703. A non-hex name leaves id 0, firmwareVersion null
        // and lockType Unknown, because the constructor returns before setFirmware runs.
        try {
            // devices whose name is not a hex id get id 0 and are ignored.
            this.id = Long.parseLong(deviceInfo.name, 16);
        } catch (NumberFormatException ex) {
            this.id = 0;
            return;
        }

        setFirmware();
        if (this.firmwareVersion.isNull()) {
            this.lockType = LockType.Unknown;
        } else {
            // The 0.0.0 test must come before the below-0.14.5 test, since 0.0.0 would pass that
            // one too. For example, 0.20.1 fails both lower tests and the 1.0.0 test, so it
            // becomes Elelock.
            if (this.firmwareVersion.eq(new Semver(0, 0, 0))) {
                this.lockType = LockType.Pi;
            } else if (this.firmwareVersion.lt(new Semver(0, 14, 5))) {
                this.lockType = LockType.Peacock;
            } else if (this.firmwareVersion.gte(new Semver(1,0, 0))) {
                this.lockType = LockType.ElelockWithBootloader;
            } else {
                this.lockType = LockType.Elelock;
            }
        }
    }

    private void setFirmware() {
        String firmware = "";
        List<ScanRecordParser.AdRecord> list = deviceInfo.getAdRecords();
        for (ScanRecordParser.AdRecord record : list) {
            // Only records of type -1 with at least three data bytes count. Bytes 0, 14, 5 build
            // "0.14.5"; the bytes are signed, so a value above 127 prints as negative.
            if (record.type == -1 && record.data != null && record.data.length >= 3) {
                for (int i = 0; i < 3; i++) {
                    firmware = firmware + record.data[i];

                    if (i != 2) {
                        firmware = firmware + ".";
                    }
                }
            }
        }

        this.firmwareVersion = new Semver(firmware);
    }

    public JSONObject toJSON() {
        JSONObject jsonResult = new JSONObject();

        try {
            jsonResult.put("id", this.id);
            jsonResult.put("firmwareVersion", this.firmwareVersion);
            jsonResult.put("lockType", this.lockType);
            jsonResult.put("deviceInfo", this.deviceInfo.toJSON());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return jsonResult;
    }
}
