/*
 * Call recorder that appends raw 16-bit samples to two files in app-private storage. mixAudio is
 * fed each microphone buffer and pairs it with an equal number of samples drained from
 * outgoingQueue, writing the queued ones to incoming.pcm and the mic ones to outgoing.pcm. It
 * records only while recording is set and the call is established or ringing, and zeroes mic data
 * while ringing. getInstance hands out one shared instance.
 */
package com.zalmerel.dialer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.component.CkslibraryEnum;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class VoiceRecorder {
    private static VoiceRecorder instance = null;
    public boolean recording = false;
    public int frameCount = 0;
    private String incomingPcmName = "incoming.pcm";
    private String outgoingPcmName = "outgoing.pcm";
    private String incomingWavName = "incoming.wav";
    private String outgoingWavName = "outgoing.wav";
    public String lastMessage = "";
    private BlockingQueue<Short> incomingQueue = new LinkedBlockingQueue<>();
    public BlockingQueue<Short> outgoingQueue = new LinkedBlockingQueue<>();
    private boolean paused = false;

    public static VoiceRecorder getInstance() {
        if (instance == null) {
            instance = new VoiceRecorder();
        }
        return instance;
    }

    /**
     * Appends samples big-endian, ByteBuffer's default order, so each call adds samples.length * 2
     * bytes; e.g. 160 samples add 320 bytes. Append mode makes the file grow across calls.
     */
    private void saveVoiceData(Context context, short[] samples, String fileName) {
        if (context != null) {
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_APPEND)) {
                ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2);
                for (short s : samples) {
                    buffer.putShort(s);
                }
                out.write(buffer.array());
            } catch (OutOfMemoryError e) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(context, "Not enough memory space to record the call", Toast.LENGTH_SHORT).show();
                    }
                }, 1000L);
                recording = false;
            } catch (Exception e) {
                Log.e("saveVoiceData", e.toString());
            }
        }
    }

    public final void mixAudio(Context context, short[] micSamples) {
        if (recording && (DialerManager.callEstablished || DialerManager.state == CkslibraryEnum.ERinging)) {
            // While still ringing the mic samples are zeroed in place, so the caller's own buffer
            // is silenced too and the outgoing file keeps time with silence.
            if (!DialerManager.callEstablished) {
                for (int i = 0; i < micSamples.length; i++) {
                    micSamples[i] = 0;
                }
            }
            short[] playedSamples = new short[micSamples.length];
            int i = 0;
            // Takes at most as many queued samples as there are mic samples, leaving extras for
            // the next call; a short queue is padded with zeros, e.g. 160 mic samples with 100
            // queued give 100 samples then 60 zeros.
            while (i < micSamples.length && !outgoingQueue.isEmpty()) {
                playedSamples[i] = outgoingQueue.poll();
                i++;
            }
            while (i < micSamples.length) {
                playedSamples[i] = 0;
                i++;
            }
            // Both files get the same number of samples on each call, which keeps them aligned
            // sample for sample.
            saveVoiceData(context, playedSamples, incomingPcmName);
            saveVoiceData(context, micSamples, outgoingPcmName);
        }
    }
}
