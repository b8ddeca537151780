/*
 * Helpers for tests that need Main past its licence check. startMain clears the app's static
 * state, grants permissions, builds Main and dismisses the dialog that setup shows. It then sets
 * the licensed flags, makes Main the AuthController listener, starts and creates CksTabService,
 * creates the DialerClient singleton, and invokes setupTabs reflectively. idle and await drive the
 * main looper. signIn waits for registration. mic feeds ShadowAudioRecord a synthetic signal.
 */
package com.zalmerel.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.component.CkslibraryEnum;
import com.zalmerel.dialer.auth.AuthController;
import com.zalmerel.dialer.callback.DialerClient;

import java.lang.reflect.Method;
import java.util.function.IntUnaryOperator;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

// Test helper: starts Main behind its licence check, the way startUp goes on once licensed.
public final class TestApp {
    /**
     * Replaced by each startMain call; it is null until the first call.
     */
    public static ServiceController<CksTabService> service;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // The app's static state does not reset between tests; this does what exiting the app does.
    public static void reset() {
        PhoneStateReceiver.reset();
        DialerManager.resetState();
        // These assignments come after resetState, so these fields end at these values whatever
        // resetState sets.
        DialerManager.state = CkslibraryEnum.EAccessPoint;
        DialerManager.inCall = false;
        DialerManager.callEstablished = false;
        DialerManager.connectWhenRooted = false;
        PrefKeys.connectivityChecked = false;
        DialerClient.rtpQueue.clear();
        AuthController.setListener(null);
    }

    public static void saveProfile() {
        Application app = app();
        Preferences.putInt(app, PrefKeys.opcodeKey, 1234);
        Preferences.putString(app, PrefKeys.usernameKey, "alice");
        Preferences.putString(app, PrefKeys.passwordKey, "secret");
        Preferences.putString(app, PrefKeys.phoneNoKey, "5551234");
        Preferences.putBoolean(app, PrefKeys.noProfileKey, true);
    }

    public static Main startMain() throws Exception {
        reset();
        Application app = app();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Setup must have shown a dialog, or this throws a NullPointerException. The reset that
        // follows clears it, so later lookups see only new dialogs.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowAlertDialog.reset();
        // startUp's licensed branch
        main.licensed = true;
        PrefKeys.defaultFlag = true;
        AuthController.setListener(main);
        // Under Robolectric this only records the intent. The service instance that tests use is
        // the one buildService creates and keeps in service.
        main.startService(new Intent(app, CksTabService.class));
        service = Robolectric.buildService(CksTabService.class).create();
        // Called for its side effect of creating the singleton before the tabs are set up.
        DialerClient.getInstance();
        // getDeclaredMethod with setAccessible reaches setupTabs whatever its access modifier.
        Method setupTabs = Main.class.getDeclaredMethod("setupTabs");
        setupTabs.setAccessible(true);
        setupTabs.invoke(main);
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the main looper (and its delayed messages) until the condition holds, for up to 10 s.
    public static void await(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall time, not the looper's clock, so idleFor's 100 ms advances do not
        // count toward it. With the 20 ms real sleeps, there are at most about 500 rounds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // The condition is checked first, so one that already holds returns at once without
            // idling.
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            // The real sleep gives background threads, such as the engine's, time to run between
            // looper rounds.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    public static void signIn() throws Exception {
        PhoneStateReceiver.getDialer().loadBalance();
        await(() -> DialerManager.state == CkslibraryEnum.ERegistered && DialerClient.getInstance().IsReady());
    }

    // A microphone that gives 80 samples of signal every ~10 ms (null: nothing, ever).
    public static void mic(IntUnaryOperator signal) {
        // A one-element array, so the anonymous source can advance it. It counts samples across
        // all reads since mic was called, and that count is the index passed to signal.
        final int[] n = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupted read reports zero samples instead of propagating the
                    // interrupt.
                    return 0;
                }
                if (signal == null) return 0;
                // Caps each read at 80 samples; a request of size 320 gets 80, and the signal
                // index advances by 80.
                int count = Math.min(size, 80);
                // The narrowing cast wraps values outside the short range, so 40000 becomes
                // -25536.
                for (int i = 0; i < count; i++) data[offset + i] = (short) signal.applyAsInt(n[0]++);
                return count;
            }
        });
    }
}
