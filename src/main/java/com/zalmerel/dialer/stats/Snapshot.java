/*
 * Bundles a timestamp with info, lines, devices, string entries and call stats.
 */
package com.zalmerel.dialer.stats;

public final class Snapshot {
    public long timestamp;
    public Info info;
    public Line[] lines;
    public Device[] devices;
    public StringPair[] entries;
    public CallStats stats;
}
