package com.zalmerel.dialer;

// The provider's host names, encoded with the dialer's digit key, and its DNS servers
// (IPv4, low byte first). The vendor's hosts can't be had: these point at this machine.
public final class DnsHostNames {
    /**
     * Kept encoded, so they must go through the digit key before any lookup.
     */
    public static final String[] encodedNames = {"dvvn7+lmfbnnivt", "dvvn4+lmfbnnivt"};
    /**
     * Packed ints in the byte order given above, not dotted strings.
     */
    public static final int[] dnsServers = {0x0100007F};
}
