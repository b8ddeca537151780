/*
 * Drives signed-in calls under Robolectric and checks call audio at both ends. The RecordingTrack
 * shadow records the peak of each short frame PlaybackThread writes, and DialerClient reports the
 * frames the far end receives. Each test sets the microphone input with TestApp.mic and then
 * starts a call with call(), which also resets the gains and the write counter. The @After hook
 * cancels any open call and waits until no PlaybackThread or EncoderThread is alive, so a thread
 * left from one test cannot take the next call's first frame.
 */
package com.zalmerel.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.KeyEvent;
import android.widget.EditText;

import com.component.CkslibraryEnum;
import com.goldlite.dialer.R;
import com.zalmerel.dialer.audio.EncoderThread;
import com.zalmerel.dialer.audio.PlaybackThread;
import com.zalmerel.dialer.callback.DialerClient;

import java.util.function.IntUnaryOperator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

// Call audio: far-end frames to the AudioTrack, microphone frames to the engine, echo option, loop back.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTest.RecordingTrack.class)
public class AudioTest {
    // The far end's tone as the engine stand-in sends it: 400 Hz, amplitude 8000, 8000 samples/s.
    static final IntUnaryOperator TONE = n -> (int) Math.round(8000 * Math.sin(2 * Math.PI * 400 * n / 8000.0));

    // Records what PlaybackThread writes to the track as short[] (ShadowAudioTrack leaves it out).
    @Implements(AudioTrack.class)
    public static class RecordingTrack extends ShadowAudioTrack {
        /**
         * The track whose last write was recorded, kept so a test can read its stream type and
         * state. These fields are volatile because the playback thread writes them and the test
         * thread polls them.
         */
        static volatile AudioTrack track;
        static volatile int writes;
        static volatile int peak;
        @RealObject AudioTrack real;

        /**
         * Scans only data[offset, offset + size) for the largest absolute sample. It returns size
         * so the caller counts the whole frame as written. For example, one period of TONE gives a
         * peak of 8000.
         */
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            int max = 0;
            for (int i = offset; i < offset + size; i++) max = Math.max(max, Math.abs(data[i]));
            track = real;
            peak = max;
            writes++;
            return size;
        }
    }

    @After
    public void tearDown() throws Exception {
        // Ends a call that a failed test may have left open, so that its audio threads wind down
        // before the wait below.
        if (DialerManager.engine != null) DialerManager.engine.CancelCall();
        awaitAudioThreadsEnded();
    }

    // A call's audio threads end within a second of it; the next call must not meet them (the
    // old PlaybackThread would take its first frame and, with it, the static playbackReady).
    static void awaitAudioThreadsEnded() throws Exception {
        // Checks every live thread, so this passes only once no instance of either audio thread
        // class is left.
        TestApp.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof PlaybackThread || t instanceof EncoderThread));
    }

    /**
     * The profile is saved before Main starts and the gains are set before sign-in, because they
     * are static and a prior test may have changed them. The method returns only once the call is
     * established.
     */
    private static Main call() throws Exception {
        TestApp.saveProfile();
        Main main = TestApp.startMain();
        DialerManager.speakerGain = 1f;   // the gains as the app starts with them
        DialerManager.micGain = 2f;
        // Restarts the count so that waits such as writes > 20 measure only this call's frames.
        RecordingTrack.writes = 0;
        TestApp.signIn();
        PhoneStateReceiver.getDialer().callNumber("5550100");
        TestApp.await(() -> DialerManager.callEstablished);
        return main;
    }

    /**
     * setup() takes the activity through create, start and resume, which is where it picks up the
     * stored gains.
     */
    private static IncallActivity incall() {
        return Robolectric.buildActivity(IncallActivity.class,
                new Intent(TestApp.app(), IncallActivity.class)).setup().get();
    }

    private static void hangUp(IncallActivity incall) throws Exception {
        incall.findViewById(R.id.button_end_call).performClick();
        // Waits for both the registered state and inCall to be false, so the next step sees the
        // call fully torn down.
        TestApp.await(() -> DialerManager.state == CkslibraryEnum.ERegistered && !DialerManager.inCall);
    }

    // Waits until the far end's frame count stops growing: the sender has stopped.
    private static void assertStops() throws Exception {
        // The first sleep lets frames already in flight arrive. Equal counts 300 ms apart then
        // mean no frame was sent in that window.
        Thread.sleep(300);
        int before = DialerClient.getInstance().getFarEndFramesReceived();
        Thread.sleep(300);
        assertEquals(before, DialerClient.getInstance().getFarEndFramesReceived());
    }

    private static short[] lastFrame() {
        byte[] b = DialerClient.getInstance().getFarEndLastFrame();
        short[] s = new short[b.length / 2];
        // Little-endian 16-bit samples: the low byte is masked to stop sign extension, and the
        // high byte keeps its sign. For example, 0x48, 0xE0 gives -8192 | 72 = -8120.
        for (int i = 0; i < s.length; i++) s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
        return s;
    }

    private static int peak(short[] frame) {
        int max = 0;
        for (short v : frame) max = Math.max(max, Math.abs(v));
        return max;
    }

    @Test
    public void farEndToneIsPlayedScaledBySpeakerGainUntilTheCallEnds() throws Exception {
        TestApp.mic(n -> 0);
        call();
        TestApp.await(() -> RecordingTrack.writes > 20);
        // At speaker gain 1 the tone plays unscaled. Sample 5 is 8000 * sin(pi/2) = 8000, and the
        // delta allows for rounding.
        assertEquals(8000, RecordingTrack.peak, 1);

        AudioManager audio = (AudioManager) TestApp.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 7, 0);   // the phone's call volume at its top
        IncallActivity incall = incall();
        // With the stream already at its top, volume-up raises the app's own speaker gain to 6 dB
        // instead.
        incall.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, Preferences.getInt(TestApp.app(), "speaker_gain_in_db", 0));
        // Polled because the playback thread applies the new gain only to later frames. 10^(6/20)
        // ≈ 1.995, and 8000 * 1.995 ≈ 15962.
        TestApp.await(() -> Math.abs(RecordingTrack.peak - 15962) <= 2);   // 8000 * 10^(6/20)

        // Taken before hanging up, so the check after the threads end is made on this call's
        // track.
        AudioTrack track = RecordingTrack.track;
        assertEquals(AudioManager.STREAM_VOICE_CALL, track.getAudioAttributes().getVolumeControlStream());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        hangUp(incall);
        awaitAudioThreadsEnded();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());   // released
    }

    @Test
    public void microphoneFramesReachTheEngineScaledByMicGainUntilTheCallEnds() throws Exception {
        // 20 dB is a factor of 10^(20/20) = 10, so each sample the far end receives is ten times
        // the microphone's.
        Preferences.putInt(TestApp.app(), "mic_gain_in_db", 20);
        // Samples 300 to 379, repeating every 80, so each 80-sample frame holds the whole ramp.
        TestApp.mic(n -> 300 + n % 80);
        call();
        IncallActivity incall = incall();   // takes the mic gain: 10^(20/20) = 10
        // Baseline count. Waiting for more than 10 new frames makes the last frame one sent after
        // the in-call screen applied the gain.
        int sent = DialerClient.getInstance().getFarEndFramesReceived();
        TestApp.await(() -> DialerClient.getInstance().getFarEndFramesReceived() > sent + 10);
        short[] frame = lastFrame();
        assertEquals(80, frame.length);
        // Sample i must be 10 * (300 + i). For example, frame[5] = 3050.
        for (int i = 0; i < 80; i++) assertEquals(10 * (300 + i), frame[i]);

        hangUp(incall);
        assertStops();
    }

    // The echo option: a microphone that hears only the far end sends far less with it on than off.
    @Test
    public void echoOptionTakesTheFarEndOutOfTheMicrophone() throws Exception {
        // peaks[0] holds the largest peak with the echo option off, and peaks[1] with it on.
        int[] peaks = new int[2];
        for (int on = 0; on < 2; on++) {
            Preferences.putBoolean(TestApp.app(), PrefKeys.echoOptionKey, on == 1);
            TestApp.mic(TONE);
            call();
            Thread.sleep(1000);
            // Samples the far end's last frame ten times, 20 ms apart, and keeps the largest peak.
            for (int i = 0; i < 10; i++) {
                peaks[on] = Math.max(peaks[on], peak(lastFrame()));
                Thread.sleep(20);
            }
            DialerClient.getInstance().CancelCall();
            awaitAudioThreadsEnded();
        }
        // With the option off, the 8000 tone comes back at mic gain 2 as about 16000, above 10000.
        // With it on, the peak must fall below a tenth of that.
        assertTrue("off " + peaks[0] + ", on " + peaks[1], peaks[0] > 10000 && peaks[1] < peaks[0] / 10);
    }

    private static void dial(Main main, String code) {
        ((EditText) main.findViewById(R.id.EditTextPhoneNumber)).setText(code);
        main.findViewById(R.id.btnCall).performClick();
        TestApp.idle();
    }

    private static void okLatestDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    @Test
    public void loopBackSendsEachReceivedFrameBackWhileEnabled() throws Exception {
        Preferences.putBoolean(TestApp.app(), "enable_loop_back", false);
        // Makes the check before loop-back is turned on show zero frames at the far end.
        TestApp.mic(null);   // the microphone sends nothing: all the far end gets is looped back
        Main main = call();
        Thread.sleep(300);
        assertEquals(0, DialerClient.getInstance().getFarEndFramesReceived());

        // The hot-key code first, because the loop-back code acts only after it. The confirmation
        // dialog then has to be accepted.
        dial(main, "*#000777#");
        dial(main, "*#021#");
        okLatestDialog();
        TestApp.await(() -> DialerClient.getInstance().getFarEndFramesReceived() > 20);
        short[] frame = lastFrame();
        // The far end gets its own tone back with a peak of 8000, so looped frames are not scaled
        // by mic gain 2.
        assertEquals(8000, peak(frame), 1);

        // Turning loop-back off again must stop the far end's frame count from growing.
        dial(main, "*#020#");
        okLatestDialog();
        assertStops();
    }
}
