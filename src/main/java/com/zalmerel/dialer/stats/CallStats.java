/*
 * Mutable holder of one call's state, timing, codec and quality values.
 */
package com.zalmerel.dialer.stats;

public final class CallStats {
    public int state;
    public long startTime;
    public long connectTime;
    public long endTime;
    public long duration;
    public int codec;
    public int quality;
    public boolean active;
}
