/*
 * Owns a call's encoder and playback threads, which share one G729 codec opened here. The first
 * controller built in the process also creates the MobileAEC echo canceller at 8 kHz. start
 * launches the threads, and stop clears their running flags and drops them, so a stopped
 * controller cannot be started again. PlaybackThread writes lastFarEndTimeMs, lastWriteTimeMs and
 * echoDelayMs.
 */
package com.zalmerel.dialer.audio;

import android.util.Log;

import com.android.webrtc.audio.MobileAEC;
import com.zalmerel.dialer.callback.DialerClient;
import com.zalmerel.dialer.codecs.AudioCodec;
import com.zalmerel.dialer.codecs.G729;

public final class CallAudioController implements CallAudio {
	
	
	
	EncoderThread encoder = null;

	PlaybackThread playback = null;
	
	public static MobileAEC echoCanceller = null;
	public static long lastWriteTimeMs = 0;
	public static long lastFarEndTimeMs = 0;
	public static long lastReadTimeMs = 0;
	public static long lastFrameTimeMs = 0;
	public static long echoDelayMs = 0;
	
	int mode;

	public CallAudioController(DialerClient callManager)
	{
		
		final AudioCodec c = new G729();
		
		try {
			mode = 0;
			
			// With mode fixed at 0 both conditions hold, so both threads are built.
			if (mode >= 0) encoder = new EncoderThread(c, callManager);
			if (mode <= 0) playback = new PlaybackThread(c, callManager);
			
			c.open();
			if(echoCanceller == null)
			{
				echoCanceller = new MobileAEC(MobileAEC.SamplingFrequency.FS_8000Hz);
				echoCanceller.prepare();
			}
		}
		catch(Exception exception)
		{
			Log.e("", exception.toString());
		}
		
	}
	@Override
	public final boolean stop() 
	{
		if (encoder != null) 
		{
			encoder.running = false;
			encoder = null;
		}
		if (playback != null)
		{
			playback.running = false;
			playback = null;
		}
		return true;
	}

	@Override
	public final boolean start(final int mode)
	{
		try {
			// The encoder starts only for a mode above 1 and playback only for a mode of 0 or
			// below, so mode 0 starts playback alone.
			if (mode > 1 && encoder != null && !encoder.running)
			{
				encoder.running = true;
				encoder.start();
			}
			if (mode <= 0 && playback != null && !playback.running)
			{
				playback.running = true;
				playback.start();
			}
		}
		 catch (final IllegalThreadStateException e)
		 {
		 }
		return true;
	}

	@Override
	public final boolean isEncoding()
	{
		return encoder != null ? encoder.running : false;
	}

	@Override
	public final boolean isPlaying()
	{
		return playback != null ? playback.running : false;
	}
}
