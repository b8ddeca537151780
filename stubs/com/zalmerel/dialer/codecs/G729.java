// Stand-in for the native G.729 codec; this is NOT G.729: each 80-sample frame is carried
// as plain 16-bit little-endian linear PCM (160 bytes a frame), nothing is compressed.
package com.zalmerel.dialer.codecs;

public class G729 implements AudioCodec {
    private static final int FRAME_SAMPLES = 80;
    /**
     * Real G.729 packs 80 samples into 10 bytes, so frames here are 16 times larger.
     */
    private static final int FRAME_BYTES = FRAME_SAMPLES * 2;

    public G729() {
    }

    @Override
    public void open() {
    }

    @Override
    public int getSampleRate() {
        return 8000;
    }

    // Whole frames only: a partial frame at the end is left out.
    @Override
    public int decode(byte[] encoded, short[] linear, int size) {
        int frames = Math.min(Math.min(size, encoded.length) / FRAME_BYTES, linear.length / FRAME_SAMPLES);
        int samples = frames * FRAME_SAMPLES;
        for (int i = 0; i < samples; i++) {
            linear[i] = (short) ((encoded[i * 2] & 0xff) | (encoded[i * 2 + 1] << 8));
        }
        return samples;
    }

    // Whole frames only: a partial frame at the end is left out.
    @Override
    public int encode(short[] linear, int offset, byte[] encoded, int size) {
        int frames = Math.min(Math.min(size, linear.length - offset) / FRAME_SAMPLES, encoded.length / FRAME_BYTES);
        int samples = frames * FRAME_SAMPLES;
        for (int i = 0; i < samples; i++) {
            short s = linear[offset + i];
            encoded[i * 2] = (byte) s;
            encoded[i * 2 + 1] = (byte) (s >> 8);
        }
        return samples * 2;
    }
}
