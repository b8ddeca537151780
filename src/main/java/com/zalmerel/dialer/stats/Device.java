/*
 * An empty final class in the stats package, with no members.
 */
package com.zalmerel.dialer.stats;

public final class Device {
}
