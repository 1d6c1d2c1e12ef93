/*
 * Decodes one secondary lock's status from at least six bytes: a big-endian id in bytes 0 to 3,
 * open when byte 4 is 1, and battery in byte 5. Shorter or null input leaves zero defaults.
 */
package com.pribetec.konnect.lock;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SecondaryLockStatus {
    public int lockId;
    public boolean isOpen;
    public int batteryStatus;

    public SecondaryLockStatus(byte[] data) {
        if (data == null || data.length < 6) {
            return;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(Arrays.copyOfRange(data, 0, 4));
        this.lockId = byteBuffer.getInt();
        this.isOpen = data[4] == 1;
        this.batteryStatus = data[5];
    }
}
