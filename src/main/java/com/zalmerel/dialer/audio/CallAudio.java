/*
 * Start, stop and status checks for a call's audio threads.
 */
package com.zalmerel.dialer.audio;

public interface CallAudio
{
	public abstract boolean stop();

	public abstract boolean start(int mode);

	public abstract boolean isEncoding();

	public abstract boolean isPlaying();
}
