/*
 * Plain holder for one lock log entry and its raw text.
 */
package com.pribetec.konnect.lock;

public class LockLog {
    public int userId;
    public int eventId;
    public int unixTime;
    public int logId;
    public String rawData;
}
