/*
 * Holds two strings fixed at construction; nothing checks either of them for null.
 */
package com.zalmerel.dialer.stats;

/**
 * An immutable pair of strings.
 */
public final class StringPair {
    public final String first;
    public final String second;

    public StringPair(final String first, final String second) {
        this.first = first;
        this.second = second;
    }
}
