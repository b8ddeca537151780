package com.zalmerel.dialer.codecs;

/**
 * A voice codec: 16-bit linear samples in, encoded bytes out, and back.
 */
public interface AudioCodec
{
	public abstract void open();

	/**
	 * EncoderThread opens the microphone at this rate, so it must match what encode expects.
	 */
	public abstract int getSampleRate();

	/** Decodes size bytes of encoded into linear; returns the number of samples decoded. */
	public abstract int decode(byte[] encoded, short[] linear, int size);

	/** Encodes size samples of linear from offset into encoded; returns the number of bytes written. */
	public abstract int encode(short[] linear, int offset, byte[] encoded, int size);
}
