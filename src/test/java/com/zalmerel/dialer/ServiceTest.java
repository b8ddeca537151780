/*
 * Runs CksTabService through a real sign-in and real calls, started through TestApp, and checks
 * what it holds and shows: a wake lock, a Wi-Fi lock, a PhoneStateReceiver for connectivity and
 * phone-state broadcasts, and a notification with the dialer state. Broadcasts go through the
 * application, so the receiver the service registered reacts as it would on a device. Call tests
 * run real audio threads and measure far-end frame counts over wall-clock sleeps, while tearDown
 * cancels any call and waits for those threads to end so they cannot reach the next test.
 */
package com.zalmerel.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.component.CkslibraryEnum;
import com.goldlite.dialer.R;
import com.zalmerel.dialer.audio.EncoderThread;
import com.zalmerel.dialer.audio.PlaybackThread;
import com.zalmerel.dialer.callback.DialerClient;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

// CksTabService: its receiver, locks and status notification; SIM calls and network changes.
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @After
    public void tearDown() throws Exception {
        // DialerManager.engine is static, so a call a test leaves open would carry into the next
        // one.
        if (DialerManager.engine != null) DialerManager.engine.CancelCall();
        // the call's audio threads end within a second; a next test's call must not meet them
        TestApp.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof PlaybackThread || t instanceof EncoderThread));
    }

    private static Notification notification() {
        NotificationManager nm = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted with R.string.service_running as its id, and is null once it
        // has been cancelled.
        return shadowOf(nm).getNotification(R.string.service_running);
    }

    private static View shown(Notification n) {
        // Inflates the notification's RemoteViews so its text and timer can be read like ordinary
        // views.
        return n.contentView.apply(TestApp.app(), new FrameLayout(TestApp.app()));
    }

    @Test
    public void serviceHoldsReceiverAndLocksAndPostsTheStateUntilStopped() throws Exception {
        TestApp.saveProfile();
        TestApp.startMain();
        WifiManager wifi = (WifiManager) TestApp.app().getSystemService(Context.WIFI_SERVICE);
        // Starting Main with a saved profile starts the service, which by now holds both locks and
        // has registered its receiver first.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        ShadowApplication.Wrapper wrapper = shadowOf(TestApp.app()).getRegisteredReceivers().get(0);
        assertTrue(wrapper.getBroadcastReceiver() instanceof PhoneStateReceiver);
        assertTrue(wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(wrapper.getIntentFilter().hasAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        // the state DialerManager reports on signing in, as it starts the service with it
        TestApp.signIn();
        Intent last = null;
        // Drains all recorded service starts and keeps the last one carrying ERegistered, to
        // replay it as the state the service receives.
        for (Intent i; (i = shadowOf(TestApp.app()).getNextStartedService()) != null; ) {
            if (i.getIntExtra("state", -1) == CkslibraryEnum.ERegistered.ordinal()) last = i;
        }
        // startCommand's second argument is the start id, raised with each delivery.
        TestApp.service.withIntent(last).startCommand(0, 1);
        View view = shown(notification());
        assertEquals("Registered", ((TextView) view.findViewById(R.id.dialerState)).getText().toString());
        // Outside a call the timer is hidden but keeps its place (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, view.findViewById(R.id.callTime).getVisibility());
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), open.getComponent().getClassName());

        // during a call: the call's timer from its start
        long base = SystemClock.elapsedRealtime();   // the call's start, 5 s ago
        // The clock moves past base so the passed start differs from now, and the check below
        // proves the timer uses base rather than the current time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        TestApp.service.withIntent(new Intent(TestApp.app(), CksTabService.class)
                .putExtra("state", CkslibraryEnum.ECallEstablished.ordinal()).putExtra("base", base)).startCommand(0, 2);
        view = shown(notification());
        assertEquals("Call Established", ((TextView) view.findViewById(R.id.dialerState)).getText().toString());
        Chronometer timer = view.findViewById(R.id.callTime);
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals(base, timer.getBase());

        // Destroying the service releases what the test saw it take: the receiver, both locks and
        // the notification.
        TestApp.service.destroy();
        assertTrue(shadowOf(TestApp.app()).getRegisteredReceivers().isEmpty());
        assertFalse(wakeLock.isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        assertNull(notification());
    }

    private static void phone(String state) {
        // Sent through the app so the receiver registered by the service gets it, then idled so it
        // has run.
        TestApp.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        TestApp.idle();
    }

    // Frames the far end sent over the next 300 ms.
    private static int farEndSends() throws Exception {
        // Read across a real sleep because the call's audio runs on its own threads, not on the
        // looper.
        int before = DialerClient.getInstance().getFarEndFramesSent();
        Thread.sleep(300);
        return DialerClient.getInstance().getFarEndFramesSent() - before;
    }

    @Test
    public void simCallHoldsTheVoipCallAndEndsItWhenAnswered() throws Exception {
        TestApp.mic(n -> 0);
        TestApp.saveProfile();
        TestApp.startMain();
        TestApp.signIn();
        PhoneStateReceiver.getDialer().callNumber("5550100");
        TestApp.await(() -> DialerManager.callEstablished);

        // A ringing SIM call puts the VoIP call on hold: after one window for frames already in
        // flight, nothing more is sent or received.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        farEndSends();   // frames already on their way
        int received = DialerClient.getInstance().getFarEndFramesReceived();
        assertEquals(0, farEndSends());
        assertEquals(received, DialerClient.getInstance().getFarEndFramesReceived());

        int sent = DialerClient.getInstance().getFarEndFramesSent();
        // The SIM call ending without an answer resumes the call, with more than 10 frames in each
        // direction.
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        TestApp.await(() -> DialerClient.getInstance().getFarEndFramesSent() > sent + 10
                && DialerClient.getInstance().getFarEndFramesReceived() > received + 10);

        // Answering the SIM call ends the VoIP call and returns to Registered with no frames sent.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        TestApp.await(() -> DialerManager.state == CkslibraryEnum.ERegistered && !DialerManager.inCall);
        assertEquals(0, farEndSends());
    }

    private static void network(boolean down) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Without the extra the broadcast reads as connected.
        if (down) intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        TestApp.app().sendBroadcast(intent);
        TestApp.idle();
    }

    @Test
    public void networkUpFirstResetsThenSignsInAndDownReportsOfflineAndReconnects() throws Exception {
        TestApp.saveProfile();
        Main main = TestApp.startMain();
        // Sets the opposite of what the first change should leave, so both flips show.
        Preferences.putBoolean(TestApp.app(), "enable_receiver", false);
        PrefKeys.connectivityChecked = true;

        // The first connectivity change only resets the sign-in: the flags flip, and after 300 ms
        // the state is EAccessPoint, not Registered.
        network(false);   // first time: only the sign-in reset
        assertFalse(PrefKeys.connectivityChecked);
        assertTrue(Preferences.getBoolean(TestApp.app(), "enable_receiver", false));
        Thread.sleep(300);
        TestApp.idle();
        assertEquals(CkslibraryEnum.EAccessPoint, DialerManager.state);

        network(false);   // later: signs in again
        TestApp.await(() -> DialerManager.state == CkslibraryEnum.ERegistered);
        network(false);   // still connected: the session stays
        assertEquals(CkslibraryEnum.ERegistered, DialerManager.state);

        // Set again so the down change can be seen clearing it.
        PrefKeys.connectivityChecked = true;
        // Losing the network sets EConnectionError at once and shows the offline text on Main,
        // then a reconnect signs in again.
        network(true);
        assertEquals(CkslibraryEnum.EConnectionError, DialerManager.state);
        assertFalse(PrefKeys.connectivityChecked);
        TestApp.await(() -> "You are offline!".equals(((TextView) main.findViewById(R.id.dialerError)).getText().toString()));
        TestApp.await(() -> DialerManager.state == CkslibraryEnum.ERegistered);   // the Reconnector, 5 s on
    }
}
