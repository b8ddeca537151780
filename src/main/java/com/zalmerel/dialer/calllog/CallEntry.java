package com.zalmerel.dialer.calllog;

/**
 * Holds one call-log row: a type code, the row id, the caller, timing values and the call
 * duration.
 */
public final class CallEntry
{
    public int type; // 1 incoming, 2 outgoing, 3 missed
    public long id;
    public String name;
    public String number;
    public long date;
    public long duration;
    public long connectTime;
    public long startTime;
}
