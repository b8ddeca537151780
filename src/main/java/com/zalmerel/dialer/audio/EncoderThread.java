/*
 * Captures microphone audio on an urgent-audio thread in fixed 80-sample frames, optionally passes
 * each frame through the shared echo canceller, applies the current microphone gain, hands it to
 * the voice recorder and encodes it with the given codec before sending the bytes through the call
 * manager. The volatile running flag starts false and is not set here, so the capture loop only
 * runs if another caller sets it to true before run reaches it; clearing it ends the loop, after
 * which the recorder is stopped and released.
 */
package com.zalmerel.dialer.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import com.zalmerel.dialer.CksTabService;
import com.zalmerel.dialer.DialerManager;
import com.zalmerel.dialer.PrefKeys;
import com.zalmerel.dialer.VoiceRecorder;
import com.zalmerel.dialer.callback.DialerClient;
import com.zalmerel.dialer.codecs.AudioCodec;

import java.util.Arrays;

/**
 * Reads the microphone, encodes it and hands it to the call manager.
 */
public final class EncoderThread extends Thread
{
	volatile boolean running;

	private static final int FRAME_SAMPLES = 80;

	private AudioCodec codec;
	DialerClient callManager;
	private AudioRecord audioRecord;

	public EncoderThread(AudioCodec codec, DialerClient callManager)
	{
		this.codec = codec;
		this.callManager = callManager;
	}

	@Override
	public final void run()
	{
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		int sampleRate = codec.getSampleRate();
		int recBufSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The buffer is twice the larger of the platform minimum and one frame in bytes (80
		// samples × 2 bytes = 160); for example, a minimum of 640 gives 1280 bytes.
		recBufSize = Math.max(recBufSize, FRAME_SAMPLES * 2) * 2;

		try
		{
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recBufSize);
			// If the recorder cannot start, it is released, running is cleared and the thread ends
			// without ever sending audio.
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
			{
				Log.e("EncoderThread", "microphone not available");
				audioRecord.release();
				audioRecord = null;
				running = false;
				return;
			}
			audioRecord.startRecording();
		}
		catch (Exception exception)
		{
			Log.e("EncoderThread", exception.toString());
			if (audioRecord != null) audioRecord.release();
			audioRecord = null;
			running = false;
			return;
		}

		Context context = CksTabService.getAppContext();
		// The echo preference is read once here, so changing it affects only threads started
		// afterwards.
		boolean echoCancel = PrefKeys.isEchoOptionEnabled(context);

		short[] frame = new short[FRAME_SAMPLES];
		byte[] encoded = new byte[FRAME_SAMPLES * 2];

		while (running)
		{
			// one 80-sample frame
			int read = 0;
			// A read may return fewer samples than asked, so reads repeat at the next offset until
			// the frame is full; a negative count is an error code and stops the thread.
			while (running && read < FRAME_SAMPLES)
			{
				int n = audioRecord.read(frame, read, FRAME_SAMPLES - read);
				if (n < 0)
				{
					Log.e("EncoderThread", "microphone read error: " + n);
					running = false;
					break;
				}
				// On zero it sleeps 5 ms before retrying; an interrupt clears running, so both
				// loops exit.
				if (n == 0)
				{
					// nothing captured yet
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						running = false;
					}
				}
				read += n;
			}
			if (!running) break;

			// pcm may become the array the canceller returns; if the canceller throws, the raw
			// frame is used.
			short[] pcm = frame;
			if (echoCancel && CallAudioController.echoCanceller != null)
			{
				try {
					pcm = CallAudioController.echoCanceller.echoCancellation(frame, FRAME_SAMPLES);
				} catch (Exception e) { Log.e("EncoderThread", e.toString()); };
			}

			// microphone gain, a linear factor
			float gain = DialerManager.micGain;
			for (int i = 0; i < FRAME_SAMPLES; i++)
			{
				// Scaled samples are clamped to the 16-bit range; for example, 20000 × 2.0 = 40000
				// becomes 32767.
				float sample = pcm[i] * gain;
				if (sample >= Short.MAX_VALUE) pcm[i] = Short.MAX_VALUE;
				else if (sample <= Short.MIN_VALUE) pcm[i] = Short.MIN_VALUE;
				else pcm[i] = (short) sample;
			}

			VoiceRecorder.getInstance().mixAudio(context, pcm);

			int bytes = codec.encode(pcm, 0, encoded, FRAME_SAMPLES);
			if (bytes > 0)
			{
				// Only the bytes the codec wrote are copied out, so the reused encoded buffer can
				// be refilled by the next frame.
				callManager.SendRtp(Arrays.copyOf(encoded, bytes));
			}
		}

		try {
			audioRecord.stop();
		} catch (IllegalStateException e) { Log.e("EncoderThread", e.toString()); };
		audioRecord.release();
		audioRecord = null;
	}
}
