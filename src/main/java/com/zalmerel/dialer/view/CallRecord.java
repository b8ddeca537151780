/*
 * Holds one recording's file name and date, the contact name taken from the file name, and the
 * day-header fields the list adapter reads.
 */
package com.zalmerel.dialer.view;

import java.util.Date;

/**
 * One recorded call file. Recordings are named "&lt;contact&gt;_&lt;number&gt;_&lt;timestamp&gt;.wav"
 * or "&lt;number&gt;_&lt;timestamp&gt;.wav"; the contact is the part before the first "_".
 */
public class CallRecord {
    public String fileName;
    public Date date;
    public long time;
    public String contactName;
    public boolean showHeader = false;
    public String dateLabel;

    public CallRecord(String fileName, Date date) {
        this.fileName = fileName;
        this.date = date;
        // A null date gives time 0.
        this.time = (date != null) ? date.getTime() : 0L;
        this.contactName = contactFromFileName(fileName);
    }

    /**
     * "Alice_5551234_99.wav" gives "Alice". "recording.wav" has no underscore and gives
     * "recording". An underscore at index 0 is not used, so the extension is stripped instead.
     */
    static String contactFromFileName(String fileName) {
        if (fileName == null) {
            return "";
        }
        int underscore = fileName.indexOf('_');
        if (underscore > 0) {
            return fileName.substring(0, underscore);
        }
        int dot = fileName.lastIndexOf('.');
        return (dot > 0) ? fileName.substring(0, dot) : fileName;
    }
}
