/*
 * One received encoded payload; length is fixed when it is constructed.
 */
package com.zalmerel.dialer.audio;

public final class EncodedFrame {
    byte[] data;
    int length;

    public EncodedFrame(byte[] d) 
    {
        data = d;
        length = data.length;
    }
}
