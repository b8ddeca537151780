/*
 * Resolves the first host string through the util helper into a 32-bit int and returns it as a
 * 4-byte array.
 */
package com.zalmerel.dialer;

import com.zalmerel.dialer.util.NetworkUtils;

public final class IpAddressUtils {

    public static byte[] ipToBytes(String[] ips) {
        byte[] bytes = new byte[4];
        for (int i = 0; i <= 0; i++) {
            int ip = NetworkUtils.resolveIpv4(ips[0]);
            // Shifts take the octets high byte first, so 0x0A000001 becomes 10, 0, 0, 1; the
            // offset i << 2 places entry i at byte 4*i.
            System.arraycopy(new byte[]{(byte) (ip >> 24), (byte) (ip >> 16), (byte) (ip >> 8), (byte) ip}, 0, bytes, i << 2, 4);
        }
        return bytes;
    }

}
