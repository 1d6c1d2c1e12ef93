/*
 * Splits a raw advertisement into its [length][type][data...] structures.
 */
package com.pribetec.konnect.ble;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScanRecordParser {

    public static class AdRecord {
        /**
         * The AD type as a signed byte, so 0xFF (manufacturer data) is -1.
         */
        public byte type;
        public byte[] data;

        public AdRecord(byte type, byte[] data) {
            this.type = type;
            this.data = data;
        }

        /**
         * Stops at a zero length or at the end of the record; a structure cut short keeps the
         * bytes that are there. A null record gives an empty list.
         */
        public static List<AdRecord> parseScanRecord(byte[] scanRecord) {
            List<AdRecord> records = new ArrayList<>();
            int index = 0;
            while (scanRecord != null && index < scanRecord.length) {
                int length = scanRecord[index] & 0xFF;
                if (length == 0 || index + 1 >= scanRecord.length) {
                    break;
                }
                int end = Math.min(index + 1 + length, scanRecord.length);
                records.add(new AdRecord(scanRecord[index + 1], Arrays.copyOfRange(scanRecord, index + 2, end)));
                index += 1 + length;
            }
            return records;
        }
    }
}
