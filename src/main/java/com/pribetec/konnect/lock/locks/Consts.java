/*
 * Holds the Bluetooth service and characteristic UUIDs for two device profiles, plus the one-byte
 * command codes sent to a lock and the result codes read back from its notifications. Several
 * result codes share the value of the command that prompts them, for example SET_TIME at 0x57, so
 * a reply is recognised by matching that value.
 */
package com.pribetec.konnect.lock.locks;

import java.util.UUID;

public class Consts {
    // Default service and characteristics (Bluetooth base UUID).
    public static UUID DefaultServiceUuid = UUID.fromString("00000000-0000-1000-8000-00805f9b34fb");
    public static UUID DefaultCharacteristicWriteUuid = UUID.fromString("00000000-0000-1000-8000-00805f9b34fb");
    public static UUID DefaultCharacteristicNotifyUuid = UUID.fromString("00000000-0000-1000-8000-00805f9b34fb");

    // Pi service and characteristics; write and notify share one characteristic.
    public static UUID PiServiceUuid = UUID.fromString("ff51b30e-d7e2-4d93-8842-a7c4a57dfb07");
    public static UUID PiCharacteristicWriteUuid = UUID.fromString("ff51b30e-d7e2-4d93-8842-a7c4a57dfb05");
    public static UUID PiCharacteristicNotifyUuid = UUID.fromString("ff51b30e-d7e2-4d93-8842-a7c4a57dfb05");

    /**
     * Command codes, passed as the second argument to buildMessage when a request is built.
     */
    public static int LOCK_COMMAND_GETRANDOMNUMBER = 0x40; // 64
    public static int LOCK_COMMAND_CHANGEKEY = 0x41; // 65
    public static int LOCK_COMMAND_OPEN = 0x4F; // 79
    public static int LOCK_COMMAND_GETSTATUS = 0x43; // 67
    public static int LOCK_COMMAND_OPEN_BOOTLOADERMODE = 0x5C; // 92

    public static int LOCK_COMMAND_GETSECONDARY_LOCKSTATUS = 0x58; // 88
    public static int LOCK_COMMAND_SET_TIME = 0x57; // 87
    public static int LOCK_COMMAND_GET_LOGS = 0x52; // 82
    public static int LOCK_COMMAND_GET_LOGS_TIMED = 0x59; // 89

    /**
     * Result codes, compared with the first byte of a notification; that byte is signed, so only
     * values up to 0x7F can ever match, which every value listed here is.
     */
    public static int LOCK_RESULT_GETRANDOMNUMBER = 0x40; // 64
    public static int LOCK_RESULT_CHANGEKEY = 0x41; // 65
    public static int LOCK_RESULT_CHANGEKEY_FAILED = 0x5B; // 91
    public static int LOCK_RESULT_SIGNIN_OK = 0x46; // 70
    public static int LOCK_RESULT_SIGNIN_FAIL = 0x44; // 68
    /**
     * UNLOCKED shares 0x4F with LOCK_COMMAND_OPEN, and LOCKED below shares 0x43 with
     * LOCK_COMMAND_GETSTATUS.
     */
    public static int LOCK_RESULT_UNLOCKED = 0x4F; // 79
    public static int LOCK_RESULT_LOCKED = 0x43; // 67
    /**
     * Reply to a status request while the door is still open, which leads EleLock to poll again.
     */
    public static int LOCK_RESULT_STATUS_OPEN = 0x55; // 85
    public static int LOCK_RESULT_GETSECONDARY_LOCKSTATUS = 0x58; // 88
    public static int LOCK_RESULT_SET_TIME = 0x57; // 87
    public static int LOCK_RESULT_GET_LOGS = 0x52; // 82
    public static int LOCK_RESULT_GET_LOGS_TIMED = 0x59; // 89
    /**
     * Either of these two ends a stream of timed log notifications.
     */
    public static int LOCK_RESULT_GET_LOGS_COMPLETE = 0x51; // 81
    public static int LOCK_RESULT_GET_LOGS_ERROR = 0x50; // 80
}
