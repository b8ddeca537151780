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

    private void saveVoiceData(Context context, short[] sArr, String str) {
        if (context != null) {
            try (FileOutputStream openFileOutput = context.openFileOutput(str, Context.MODE_APPEND)) {
                ByteBuffer allocate = ByteBuffer.allocate(sArr.length * 2);
                for (short s : sArr) {
                    allocate.putShort(s);
                }
                openFileOutput.write(allocate.array());
                openFileOutput.close();
            } catch (OutOfMemoryError e) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(context, "Not enough memory space to record the call", Toast.LENGTH_SHORT).show();
                    }
                }, 1000L);
                recording = false;
            } catch (Exception e2) {
                Log.e("saveVoiceData", e2.toString());
            }
        }
    }

    public final void mixAudio(Context context, short[] sArr) {
        if (recording && (DialerManager.callEstablished || DialerManager.state == CkslibraryEnum.ERinging)) {
            if (!DialerManager.callEstablished) {
                for (int i = 0; i < sArr.length; i++) {
                    sArr[i] = 0;
                }
            }
            short[] sArr2 = new short[sArr.length];
            int i2 = 0;
            while (i2 < sArr.length && !outgoingQueue.isEmpty()) {
                sArr2[i2] = outgoingQueue.poll().shortValue();
                i2++;
            }
            while (i2 < sArr.length) {
                sArr2[i2] = 0;
                i2++;
            }
            saveVoiceData(context, sArr2, incomingPcmName);
            saveVoiceData(context, sArr, outgoingPcmName);
        }
    }
}
