/*
 * Unit tests of LockInfo built straight from a DeviceInfo name and raw advertisement bytes, with
 * no Robolectric runner. The id comes from the name read as hex, and the lock type and firmware
 * version from the first three bytes of the manufacturer-data structure, read through
 * ScanRecordParser.
 */
package com.pribetec.konnect.lock;

import static org.junit.Assert.assertEquals;

import com.pribetec.konnect.ble.DeviceInfo;

import org.junit.Test;

public class LockInfoTest {

    private static LockInfo lockInfo(String name, byte... scanRecord) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.name = name;
        deviceInfo.scanRecord = scanRecord;
        return new LockInfo(deviceInfo);
    }

    /** A name structure, then manufacturer data (type 0xFF) holding the firmware. */
    private static LockInfo withFirmware(int major, int minor, int patch) {
        // Two structures: length 3, type 0x09 with the text "1A", then length 4, type 0xFF with
        // three firmware bytes.
        return lockInfo("1A2B", (byte) 3, (byte) 0x09, (byte) '1', (byte) 'A', (byte) 4, (byte) 0xFF, (byte) major, (byte) minor, (byte) patch);
    }

    @Test
    public void firmwareGivesTheLockType() {
        assertEquals(LockType.Pi, withFirmware(0, 0, 0).lockType);
        // 0.14.4 and 0.14.5 fall on either side of the Peacock/Elelock boundary.
        assertEquals(LockType.Peacock, withFirmware(0, 14, 4).lockType);
        assertEquals(LockType.Elelock, withFirmware(0, 14, 5).lockType);
        assertEquals(LockType.ElelockWithBootloader, withFirmware(1, 0, 0).lockType);
        assertEquals("0.14.5", withFirmware(0, 14, 5).firmwareVersion.toString());
        // The id comes from the name, so "1A2B" gives 6699, not the "1A" held in the name
        // structure.
        assertEquals(0x1A2B, withFirmware(0, 14, 5).id);
    }

    @Test
    public void noManufacturerDataIsUnknown() {
        // The zero length byte stops parsing before the 0xFF structure, so no manufacturer data is
        // seen.
        LockInfo info = lockInfo("1A2B", (byte) 3, (byte) 0x09, (byte) '1', (byte) 'A', (byte) 0, (byte) 0xFF, (byte) 1);
        assertEquals(LockType.Unknown, info.lockType);
        // No scan record bytes at all also gives Unknown.
        assertEquals(LockType.Unknown, lockInfo("1A2B").lockType);
    }

    @Test
    public void nameThatIsNotHexGivesIdZero() {
        // A name that is not hex and a null name both give id 0.
        assertEquals(0, lockInfo("printer", (byte) 4, (byte) 0xFF, (byte) 1, (byte) 0, (byte) 0).id);
        assertEquals(0, lockInfo(null).id);
    }

    @Test
    public void advertisementCutShortKeepsWhatIsThere() {
        // The manufacturer structure claims 4 bytes but only 2 arrive: too short for a firmware.
        assertEquals(LockType.Unknown, lockInfo("1A2B", (byte) 4, (byte) 0xFF, (byte) 1).lockType);
        // A cut-short structure after a whole one leaves the whole one readable.
        assertEquals(LockType.Elelock, lockInfo("1A2B", (byte) 4, (byte) 0xFF, (byte) 0, (byte) 20, (byte) 1, (byte) 9, (byte) 0x09).lockType);
    }
}
