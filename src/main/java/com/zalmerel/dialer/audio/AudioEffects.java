/*
 * Holds the platform echo canceller, noise suppressor and gain control attached to one audio
 * session, so they can be released together when playback ends.
 */
package com.zalmerel.dialer.audio;

import android.annotation.SuppressLint;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

public final class AudioEffects
{

	AcousticEchoCanceler echoCanceler;
	NoiseSuppressor noiseSuppressor;
	AutomaticGainControl gainControl;
	
	public AudioEffects()
	{
		echoCanceler = null;
		noiseSuppressor = null;
		gainControl = null;
	}
	/**
	 * Each effect is disabled, released and nulled, so a second call does nothing.
	 */
	@SuppressLint("NewApi")
	public final void release()
	{
		if(echoCanceler != null)
		{
			echoCanceler.setEnabled(false);
			echoCanceler.release();
			echoCanceler = null;
		}
		if(noiseSuppressor != null)
		{
			noiseSuppressor.setEnabled(false);
			noiseSuppressor.release();
			noiseSuppressor = null;
		}
		if(gainControl != null)
		{
			gainControl.setEnabled(false);
			gainControl.release();
			gainControl = null;
		}
		
	}
}
