/*
 * Plays received call audio. The thread polls encoded frames from the shared RTP queue, decodes
 * them with the shared codec and writes gain-scaled 16-bit PCM to a voice-call AudioTrack. Each
 * written frame also goes to the process-wide echo canceller and, while recording, to the voice
 * recorder. When no frames arrive during ringing it plays a ring tone. It holds wake and Wi-Fi
 * locks until the controller clears running, then releases the track, the effects and the tone
 * generator.
 */
package com.zalmerel.dialer.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;

import com.zalmerel.dialer.CksTabService;
import com.zalmerel.dialer.DialerManager;
import com.zalmerel.dialer.IncallActivity;
import com.zalmerel.dialer.Preferences;
import com.zalmerel.dialer.VoiceRecorder;
import com.zalmerel.dialer.callback.DialerClient;
import com.zalmerel.dialer.codecs.AudioCodec;
import com.component.CkslibraryEnum;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Reads data from the call manager, decodes it and plays it.
 */
public final class PlaybackThread extends Thread
{
	/**
	 * Cleared from the controller's thread; the loop sees the change within about a second because
	 * the queue poll times out after 1000 ms.
	 */
	volatile boolean running;

    private EncodedFrame currentFrame;
    private AudioTrack audioTrack;
    private AudioCodec codec;
    DialerClient callManager;
    /**
     * Samples handed to the track, compared with the playback head to estimate how much audio is
     * still queued.
     */
    private int samplesWritten;
    private PowerManager.WakeLock partialWakeLock;
    private PowerManager.WakeLock cpuWakeLock;
    private WifiManager.WifiLock wifiLock;
    static boolean micMuted = false;
    private AudioManager audioManager;

    static boolean audioRouteSet = false;

    /**
     * Set to 1 by setup and cleared by the first received frame; frames are decoded only while it
     * is 0.
     */
    public static int playbackReady = 0;

    AudioEffects audioEffects = new AudioEffects();
    /**
     * run sets wakeLockReleased before the loop, so the first acquire call takes the proximity
     * lock.
     */
    boolean wakeLockReleased;
    boolean wakeLockRequested;
    
    private ToneGenerator toneGenerator;
    
    public PlaybackThread(AudioCodec codec, DialerClient callManager)
    {
        this.codec = codec;
        this.callManager = callManager;
    }

    /**
     * Sets the voice-call stream to newVolume and turns any excess over the stream maximum into
     * speaker gain. With maxVolume 7 and newVolume 9, newGain is 9 % 7 = 2, so speakerGainDb is 2
     * × gainStepDb. At or below the maximum, newGain is 0 and speakerGain becomes 1.0. The gain
     * factor is 10^(dB/20), so 6 dB gives about 2.0. Nothing changes without an app context.
     */
    public static void applyVolume(int newVolume)
    {
    	final Context context = CksTabService.getAppContext();
    	
    	 if(context != null)
    	 {
    		 final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    		 
        	 final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        	 int newGain=0;
        	
        	 if(newVolume > maxVolume)
        	 {
        		 newGain = newVolume % maxVolume;
        	 }        	
        	 
        	 
        	 Log.e("VolumeSlider-max", "maxVol: "+maxVolume+" currentVol: "+newVolume);

       		 	audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,newVolume,
       		 			AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
       		 DialerManager.speakerGainDb = DialerManager.gainStepDb * newGain;
              
       		 
       		 DialerManager.speakerGain = (float)Math.pow(10.0, DialerManager.speakerGainDb/20.0);
       		 Preferences.putInt(CksTabService.getAppContext(), "speaker_gain_in_db", DialerManager.speakerGainDb);
        }
   	
    	
    }
    
    
    /**
     * When a flag is set, acquire first calls itself with false, which drops the old proximity,
     * partial and Wi-Fi locks. It then takes a new proximity lock, and after that a partial wake
     * lock and a high-performance Wi-Fi lock if no partial lock is held. Once the locks are held
     * and no flag is set, later calls with true change nothing.
     */
    private void updateWakeLocks(boolean acquire)
    {
    	try {
	    	if (acquire)
	    	{
	    		if (wakeLockReleased || wakeLockRequested)
	        	{
	    			wakeLockRequested = false;
	    			updateWakeLocks(false);
	        		wakeLockReleased = false;
	        		
	        		if (cpuWakeLock == null)
	        		{
		            	Context mainContext = CksTabService.getAppContext();
		            	if (mainContext != null)
		            	{
				            PowerManager pm = (PowerManager)mainContext.getSystemService(Context.POWER_SERVICE); 
				            
				        	cpuWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "connect.Receiver");
				        	cpuWakeLock.acquire();
		            	}
	        		}
	        	}
	    	} 
	    	else
	    	{
	    		wakeLockReleased = true;
	    		if (cpuWakeLock != null)
	    		{
	    			cpuWakeLock.release();
	    			cpuWakeLock = null;
	    		}
	    	}
    	} catch (Exception e) { };
    	
    	if (acquire)
    	{
    		if (partialWakeLock == null)
    		{
            	Context mainContext = CksTabService.getAppContext();
            	if (mainContext != null)
            	{
		            PowerManager pm = (PowerManager)mainContext.getSystemService(Context.POWER_SERVICE); 
		            WifiManager wm = (WifiManager)mainContext.getSystemService(Context.WIFI_SERVICE);
		            
		        	partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "connect.Receiver");
		        	partialWakeLock.acquire();
		        	
		        	wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "connect.Receiver"); 
		            wifiLock.acquire();
            	}
    		}
    	}
    	else
    	{
    		if (partialWakeLock != null)
    		{
        		partialWakeLock.release();
        		partialWakeLock = null;

        		wifiLock.release();
    		}    		
    	}	    	
    }

    /**
     * Writes whole 80-sample frames only. With 170 samples, the frames at 0 and 80 are written and
     * the last 10 samples are dropped. An exception in any frame logs it and abandons the rest of
     * the buffer.
     */
    private synchronized void writePcm(short[] rawBuffer, int rawBufferPos)
    {
		int playbackSize = 96000;
		
    	// Proceeds only when the count fits the 96000-sample raw buffer.
    	if ((playbackSize) >= (0 + rawBufferPos))
    	{
    		float speakerGain = DialerManager.speakerGain;
    		
    		// frames of 80 samples are scaled by the speaker gain and written to the track
    		for (int pos = 0; (pos+80) <= rawBufferPos; pos += 80)
    		{
    	    	try
    	    	{
    	        	// The loop condition keeps pos+80 within rawBufferPos, so each copy is exactly
    	        	// 80 samples.
    	        	short[] writeBuffer = Arrays.copyOfRange(rawBuffer, pos, (((pos+80) <= (0 + rawBufferPos)) ? (pos+80) : 0 + rawBufferPos));
    	        	
    	        	byte[] writeBytes = new byte[writeBuffer.length * 2];

    	        	for (int i = 0; i < writeBuffer.length; i++)
    	        	{
    	        		writeBytes[i * 2] = (byte) (writeBuffer[i] & 0xff);
    	        		writeBytes[i * 2 + 1] = (byte) (writeBuffer[i] >> 8);

    	        		writeBuffer[i] = 0;
    	        	}
    	   	    	
    	        	for (int i = 0; i < writeBytes.length; i += 2)
    	        	{
    	        		// The shift sign-extends the high byte, so the bytes 0x18, 0xFC rebuild
    	        		// -1000.
    	        		float inLinear = ((float) (writeBytes[i + 0] & 0xff | (writeBytes[i + 0 + 1] << 8)));
    	       	    	inLinear *= speakerGain;

    	       	    	float sample = inLinear;
    	       	    	// Clips to 16 bits: 20000 at gain 2.0 becomes 40000 and is written as
    	       	    	// 32767 (0xFF, 0x7F), and values at or below -32768 are written as 0x00,
    	       	    	// 0x80.
    	       	    	if (sample >= Short.MAX_VALUE) { writeBytes[i + 0] = (byte)0xff; writeBytes[i + 0 + 1] = (byte) (Short.MAX_VALUE >> 8); }
    	       	    	else if (sample <= Short.MIN_VALUE) { writeBytes[i + 0] = 0; writeBytes[i + 0 + 1] = (byte) (Short.MIN_VALUE >> 8); }
    	       	    	else 
    	       	    	{
    	       	    		// Adding 0.5 before truncating turns 1000.6 into 1001.
    	       	    		int next = (int) (sample + 0.5f);
    	       	    		writeBytes[i + 0] = (byte) (next & 0xff);
    	       	    		writeBytes[i + 0 + 1] = (byte) ((next >> 8) & 0xff);
    	       	    	}
    	        	}
    	        	
    	        	
    	        	short[] writeShortBuffer = new short[writeBytes.length / 2];
    	        	ByteBuffer.wrap(writeBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(writeShortBuffer);
    	        	
    	        	if (CallAudioController.echoCanceller != null)
    	        	{
    	        		CallAudioController.lastFarEndTimeMs = System.currentTimeMillis();
    	        		
    	        		try {
        	        		CallAudioController.echoCanceller.farendBuffer(writeShortBuffer, 80);
    	        		} catch (Exception e) { };
    	        			
    	        		// A head at 0 means nothing has played since start or a flush, so the
    	        		// written count restarts to match.
    	        		if (audioTrack.getPlaybackHeadPosition() <= 0) samplesWritten = 0;
    	        		samplesWritten = samplesWritten + audioTrack.write(writeShortBuffer, 0, 80);

    	        		CallAudioController.lastWriteTimeMs = System.currentTimeMillis();
    	        		// Queued samples divided by 16 are added to the write time: 1600 samples
    	        		// written with the head at 1280 leaves 320 queued, which adds 20 ms before
    	        		// the far-end time is subtracted.
    	        		CallAudioController.echoDelayMs = CallAudioController.lastWriteTimeMs + ((samplesWritten - audioTrack.getPlaybackHeadPosition()) / 16) - CallAudioController.lastFarEndTimeMs;
    	        	}
    	        	else
    	        	{
    	        		samplesWritten = samplesWritten + audioTrack.write(writeShortBuffer, 0, 80);
    	        	}

    	        	
    	        	VoiceRecorder vRec = VoiceRecorder.getInstance();
    	    		// Received audio is captured only while recording during an established or
    	    		// ringing call.
    	    		if (vRec.recording && (DialerManager.callEstablished || DialerManager.state == CkslibraryEnum.ERinging))
    	    		{
    	    			for(final short value : writeShortBuffer)
    	    			{
    	    				vRec.outgoingQueue.add(value);
    	    			}
    	    		}
    	    	}
    	    	catch(Exception exception)
    	    	{
    	    		Log.e("track write", exception.getMessage());
    	    		return;
    	    	}
       		}
    	}    	
    }
    
    /**
     * True only when newVolume exceeds the stream maximum by an amount that is not a multiple of
     * it, which is the case where applyVolume stores a nonzero gain. With maxVolume 7, 9 gives
     * true, while 7 and 14 give false. Without an app context it returns false.
     */
    public static boolean hasVolumeHeadroom(int newVolume)
    {
    	final Context context = CksTabService.getAppContext();
    	 if(context != null)
    	 {
    		 final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    		 
        	 final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        	 int newGain=0;
        	
        	 if(newVolume > maxVolume)
        	 {
        		 newGain = newVolume % maxVolume;
        	 }
        	 
        	 if(newGain > 0)
        		 return true;
        	 
        	 return false;
        	 
        }
    	return false;
    	
    	
    }
    
    @Override
    public final void run()
    {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        // Shares its monitor with the synchronized writePcm.
        synchronized (this)
        {
        	int playBufSize = AudioTrack.getMinBufferSize(codec.getSampleRate(), AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        	playBufSize = playBufSize * 2;

        	if (audioTrack != null)
        	{
            	audioTrack.stop();
            	audioTrack.release();
        	}

        	float currentMax = AudioTrack.getMaxVolume();
        	audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, codec.getSampleRate(), AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, playBufSize, AudioTrack.MODE_STREAM);
        	audioTrack.setStereoVolume(currentMax, currentMax);
        	
        	// Effects are attached to the track's session only on API 16 or later, and each only
        	// if the device reports it available; they are released after the loop.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && audioTrack != null)
        	{
        		if (AcousticEchoCanceler.isAvailable())
        		{
        			audioEffects.echoCanceler = AcousticEchoCanceler.create(audioTrack.getAudioSessionId());
        			if (audioEffects.echoCanceler != null && !audioEffects.echoCanceler.getEnabled())
        			{
        				audioEffects.echoCanceler.setEnabled(true);
        			}
        		}
        		if (NoiseSuppressor.isAvailable())
        		{
        			audioEffects.noiseSuppressor = NoiseSuppressor.create(audioTrack.getAudioSessionId());
        			if (audioEffects.noiseSuppressor != null && !audioEffects.noiseSuppressor.getEnabled())
        			{
        				audioEffects.noiseSuppressor.setEnabled(true);
        			}
        		}
        		if (AutomaticGainControl.isAvailable())
        		{
        			audioEffects.gainControl = AutomaticGainControl.create(audioTrack.getAudioSessionId());
        			if (audioEffects.gainControl != null)
        			{
        				audioEffects.gainControl.setEnabled(true);
        			}
        		}
        	}
            
        	playbackReady = 1;
        	samplesWritten = 0;
        }

        Context context = CksTabService.getAppContext();
	    if(context != null)
			this.audioManager =  (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        
        // Sized to the 96000-sample limit that writePcm checks.
        short[] rawBuffer = new short[96000]; // first, decode into here.
	    try
	    {
	    	this.toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
	    }
	    catch(Exception exception)
	    {
	    	this.toneGenerator = null;
	    }
	    System.gc();
        
		final DialerClient dClient = DialerClient.getInstance();
		dClient.reset();
		
        wakeLockReleased = true;
        	        
        boolean callEstablishedAudio = false;
        // Each empty one-second poll during ringing adds 1000; at 5000 the ring tone starts and
        // the count restarts, so the tone repeats about every five empty seconds.
        int ringPlayDelay = 0;
        while (running)
        {

        	updateWakeLocks(true);

        	try
        	{
        		currentFrame = DialerClient.rtpQueue.poll(1000, TimeUnit.MILLISECONDS);
        		
        		if(currentFrame == null)
        		{
        			if((DialerManager.state != null) && (DialerManager.state==CkslibraryEnum.ERinging))
	 		        {
	 		        	ringPlayDelay+=1000;
	 		        	if((ringPlayDelay >= 5000) && (this.toneGenerator != null))
	 		        	{	
	 		        		try
	 		        		{
		 		        		this.toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
	 		        		}
	 		        		catch(Exception toneException)
	 		        		{
	 		        			this.toneGenerator.stopTone();
	 		        			this.toneGenerator.release();
	 		        			this.toneGenerator = null;
	 		        		}
	 		        		
	 		        		ringPlayDelay = 0;
	 		        		
	 		        	}
	 		        	
	 		        }
        			
        			
        			continue;
        		}
        		
        		// the first frame after setup stops the ring tone and starts the track
        		if(playbackReady == 1)
        		{
        			if(this.toneGenerator != null)
        			{
        				this.toneGenerator.stopTone();
        				this.toneGenerator.release();
        				this.toneGenerator = null;
        			}
        			
        			// Once the call is established, the track is paused, flushed and restarted a
        			// single time, which drops audio queued while ringing.
        			if((DialerManager.state != null) && (DialerManager.state==CkslibraryEnum.ECallEstablished) && (callEstablishedAudio ==  false))
	 		        {
        		        	audioTrack.pause();
        		        	audioTrack. flush(); 
        		        	audioTrack.play();
        		        	callEstablishedAudio = true;
        		    }
        			
        			// continue skips the reset below, so playbackReady stays 1 and this frame is
        			// not decoded.
        			if(audioTrack!=null && audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
        			{
        				DialerClient.getInstance().CancelCall();
        				continue;
        			}
        			
        			if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                    {
    	        		audioTrack.play();
        	        }
        		}
			        
		        // From here on every frame is decoded, because only setup sets the flag back to 1.
		        playbackReady = 0;
		        
				// Follows the in-call screen's speaker choice on each frame, and calls the audio
				// manager only when the route differs.
				if (IncallActivity.speakerOn != audioManager.isSpeakerphoneOn())
				{
			        if (IncallActivity.speakerOn)
			        {
			        	audioManager.setSpeakerphoneOn(true);
			        } 
			        else
			        {
			            audioManager.setSpeakerphoneOn(false);
			        }
				}
    		}
        	
        	catch(Exception exception)
        	{
        		Log.e("Exeption", exception.toString());
        	}
        	   

            //playback next sample
            if (running && (playbackReady == 0))
            {
            	try {
	                if (currentFrame.data != null)
	                {
	                	// decode returns the number of PCM samples placed in rawBuffer, which is
	                	// the count passed to writePcm.
	                	int samplesDecoded = codec.decode(currentFrame.data, rawBuffer, currentFrame.length);
	                	writePcm(rawBuffer, samplesDecoded);
	                	
	                	Context testContext = CksTabService.getAppContext();
	                	// With the enable_loop_back preference set, each received frame is also
	                	// sent back out unchanged.
	                	if ((testContext != null) && (Preferences.getBoolean(testContext, "enable_loop_back", false)))
		                {
	                		callManager.SendRtp(currentFrame.data);
	                	}
	                }
            	} catch (Exception e) { Log.e("Exception", e.toString()); };
            }
        }

        updateWakeLocks(false);
        
        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
        {
            audioTrack.stop();
            audioTrack.release();
        }
        else if((audioTrack != null) && (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_INITIALIZED))
        {
        	audioTrack.release();
        }
        
               
        audioEffects.release();
        audioTrack = null;
        
        if(this.toneGenerator != null)
	    {
	    	this.toneGenerator.stopTone();
			this.toneGenerator.release();
	    }
    }
}
