/*
 * Drives Main and IncallActivity through the dial pad, outgoing and incoming calls, in-call
 * controls, call history, a contact pick and the IVR entry, with DialerClient as the engine.
 * start() sets a constant microphone, saves the profile, starts Main and signs in. resumeIn holds
 * the dialer's lock while it checks the engine state and reads the in-call label, so the state
 * cannot move on in between. The call log is read straight from CallLogDatabase as "number type
 * flags;" text. Each call a test starts is ended and awaited with awaitEnded before the test
 * checks the log.
 */
package com.zalmerel.dialer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.component.Ckslibrary;
import com.component.CkslibraryEnum;
import com.goldlite.dialer.R;
import com.zalmerel.dialer.calllog.CallLogDatabase;
import com.zalmerel.dialer.callback.DialerClient;
import com.zalmerel.dialer.fragment.ContactsFragment;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// Calls from the Dialer, registered through the engine stand-in.
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private Main main;
    /**
     * Stays null until the first resumeIn in a test. Later states reuse the same controller and
     * only pause and resume it.
     */
    private ActivityController<IncallActivity> incall;

    private void start() throws Exception {
        // A constant non-zero microphone, so the far end's frames can be told apart from the
        // all-zero frames sent while muted.
        TestApp.mic(n -> 1000);
        TestApp.saveProfile();
        main = TestApp.startMain();
        TestApp.signIn();
    }

    private void tab(int index) {
        main.tabHost.setCurrentTab(index);   // Robolectric's TabHost keeps the tab indicators off the TabWidget
        TestApp.idle();
    }

    private void press(int... ids) {
        press(main, ids);
    }

    private static void press(Activity a, int... ids) {
        for (int id : ids) a.findViewById(id).performClick();
    }

    private void longPress(int id) {
        main.findViewById(id).performLongClick();
    }

    private EditText input() {
        return main.findViewById(R.id.EditTextPhoneNumber);
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static AudioManager audio() {
        return (AudioManager) TestApp.app().getSystemService(Context.AUDIO_SERVICE);
    }

    private static void key(IncallActivity in, int code) {
        in.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /**
     * One history row as line1|number|duration|date, to compare with a single string.
     */
    private static String row(View v) {
        return text(v, R.id.line1) + "|" + text(v, R.id.number) + "|" + text(v, R.id.duration) + "|" + text(v, R.id.date);
    }

    /**
     * The resource id the ImageView's drawable was created from, to compare icons by id.
     */
    private static int icon(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Intent started(Class<?> cls) {   // the next started activity of that class
        Intent i;
        // Drains the started-activity queue and drops intents for other classes. It returns null
        // once the queue is empty.
        while ((i = shadowOf(TestApp.app()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    // In engine state s (holding the next one back: onStateChanged is synchronized) (re)shows the in-call screen.
    private String resumeIn(CkslibraryEnum s) throws Exception {
        // Polls every 2 ms for up to 5 s. The sleep sits in the loop's update part, so a continue
        // also sleeps.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            synchronized (PhoneStateReceiver.getDialer()) {
                if (DialerManager.state != s) continue;
                // The first time, the activity is built from the intent the app started. After
                // that, pause and resume make it re-read the state.
                if (incall == null) incall = Robolectric.buildActivity(IncallActivity.class, started(IncallActivity.class)).setup();
                else incall.pause().resume();
                return text(incall.get(), R.id.incall_state);
            }
        }
        throw new AssertionError("no " + s);
    }

    private static void awaitEnded() throws Exception {
        TestApp.await(() -> !DialerManager.inCall);
        // The empty block waits for the dialer's lock, which is held while the call is logged.
        synchronized (PhoneStateReceiver.getDialer()) { /* until the call log is written */ }
    }

    // "number type (date > 0)(duration > 0);" a row
    private static String calls() {
        CallLogDatabase db = new CallLogDatabase(TestApp.app()).open();
        // Each row reads, for example, "15550100 2 11": the number, the type, then 1 if date > 0
        // and 1 if duration > 0.
        Cursor c = db.database.rawQuery("SELECT number || ' ' || type || ' ' || (date > 0) || (duration > 0) FROM calllog ORDER BY _id", null);
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) b.append(c.getString(0)).append(';');
        c.close();
        db.close();
        return b.toString();
    }

    @Test
    public void dialPadTypesDeletesAndAddsContact() throws Exception {
        start();
        // The delete key removes the last character, so "12*#" becomes "12*".
        press(R.id.one, R.id.two, R.id.star, R.id.pound, R.id.btnDel);
        assertEquals("12*", input().getText().toString());
        main.submitContact("Bob", "555", 0);
        TestApp.await(() -> text(main, R.id.dialerContact).equals("Bob"));
        // A long press on delete clears both the number and the contact label.
        longPress(R.id.btnDel);
        assertEquals("number and contact cleared", "", input().getText() + text(main, R.id.dialerContact));
        press(R.id.three, R.id.zero);
        // The cursor is at the end of "30", so no "+" is added. At position 0 one "+" is added,
        // and a second try adds nothing, giving "+30".
        longPress(R.id.zero);                                // "+" only at the start
        input().setSelection(0);
        longPress(R.id.zero);
        input().setSelection(0);
        longPress(R.id.zero);                                // and only once
        assertEquals("+30", input().getText().toString());

        press(R.id.btnAddContact);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", add.getAction());
        assertEquals("tel:+30", add.getDataString());
    }

    @Test
    public void outgoingCallRunsEndsAndIsLogged() throws Exception {
        start();
        // The dialed number keeps only the digits: "+1 555-010*0#" becomes "15550100", as the
        // assertions below check.
        input().setText("+1 555-010*0#");
        // Forced unregistered, so the call button must not start a call.
        DialerManager.state = CkslibraryEnum.EUnregistered;
        press(R.id.btnCall);
        Thread.sleep(400);                                   // a call would be ECalling by now
        assertEquals("no call unregistered", CkslibraryEnum.EUnregistered, DialerManager.state);

        DialerManager.state = CkslibraryEnum.ERegistered;
        press(R.id.btnCall);
        assertEquals("Calling...", resumeIn(CkslibraryEnum.ECalling));
        IncallActivity in = incall.get();
        assertEquals("15550100", text(in, R.id.incall_number));
        assertEquals("Ringing...", resumeIn(CkslibraryEnum.ERinging));
        assertEquals("Call Established", resumeIn(CkslibraryEnum.ECallEstablished));
        // The call timer counts from the call's recorded start time.
        assertEquals(DialerManager.currentCall.startTime, ((Chronometer) in.findViewById(R.id.callElapsed)).getBase());

        // Keeps the call open long enough for a duration above zero, which makes the log row's
        // last flag 1.
        Thread.sleep(20);
        in.findViewById(R.id.button_end_call).performClick();
        awaitEnded();
        // Pause and resume make the screen re-read the state after the call ended.
        incall.pause().resume();
        assertEquals("Call Terminated", text(in, R.id.incall_state));
        TestApp.await(in::isFinishing);
        assertNotNull(started(BringToFrontActivity.class));
        // One outgoing row (type 2) with both a positive date and a positive duration.
        assertEquals("15550100 2 11;", calls());

        input().setText("");
        press(R.id.btnCall);                                 // empty: the last number comes back
        assertEquals("15550100", input().getText().toString());
    }

    @Test
    public void incomingCallRingsIsAnsweredOrMissed() throws Exception {
        start();
        DialerClient engine = DialerClient.getInstance();
        // Pushes an incoming-call state into the engine directly, as the far end would.
        engine.UpdateDialerState(CkslibraryEnum.ECallReceiving.getStatus(), "5550188");
        assertNull("ring volume 0: silent", DialerManager.ringtone);
        engine.CancelCall();                                 // never answered
        awaitEnded();

        // Gives the default ringtone a duration, so the media player shadow can report it as
        // playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestApp.app(), Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        audio().setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Clears older starts, so started() in resumeIn finds this call's IncallActivity.
        shadowOf(TestApp.app()).clearNextStartedActivities();
        engine.UpdateDialerState(CkslibraryEnum.ECallReceiving.getStatus(), "5550199");
        Ringtone ring = DialerManager.ringtone;
        assertTrue(ring.isPlaying());
        assertEquals("Ringing...", resumeIn(CkslibraryEnum.ECallReceiving));
        IncallActivity in = incall.get();
        assertEquals("Incoming Call", text(in, R.id.callType));
        assertEquals("5550199", text(in, R.id.incall_number));
        View accept = in.findViewById(R.id.button_accept_call);
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
        assertEquals("Call Established", resumeIn(CkslibraryEnum.ECallEstablished));
        // Answering the call stops the ringtone.
        assertFalse(ring.isPlaying());
        Thread.sleep(20);
        in.findViewById(R.id.button_end_call).performClick();
        awaitEnded();
        // The unanswered call is logged as missed (type 3) with no duration, and the answered one
        // as incoming (type 1) with a duration.
        assertEquals("missed, then incoming", "5550188 3 10;5550199 1 11;", calls());
    }

    @Test
    public void inCallControlsReachEngineAndAudio() throws Exception {
        start();
        AudioManager am = audio();
        // The call volume is set to its top so the volume keys later move past the stream's
        // maximum.
        int max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max, 0);
        input().setText("5550100");
        press(R.id.btnCall);
        resumeIn(CkslibraryEnum.ECalling);
        resumeIn(CkslibraryEnum.ECallEstablished);
        IncallActivity in = incall.get();
        DialerClient engine = DialerClient.getInstance();
        // 160 zero bytes, which is 80 silent 16-bit samples, the frame sent while muted.
        byte[] silence = new byte[160];
        try {
            // Waits for a non-silent frame first, so the mute check below starts from audible
            // audio.
            TestApp.await(() -> engine.getFarEndFramesReceived() > 0 && !Arrays.equals(silence, engine.getFarEndLastFrame()));
            press(in, R.id.mic);
            assertEquals(R.drawable.incall_mic, icon(in.getWindow().getDecorView(), R.id.mic));
            int n = engine.getFarEndFramesReceived();
            // Two more frames make sure the last one was sent after the mute took effect.
            TestApp.await(() -> engine.getFarEndFramesReceived() > n + 2);
            assertArrayEquals("muted: the far end hears silence", silence, engine.getFarEndLastFrame());
            press(in, R.id.mic);
            assertEquals(R.drawable.incall_mic2, icon(in.getWindow().getDecorView(), R.id.mic));
            TestApp.await(() -> !Arrays.equals(silence, engine.getFarEndLastFrame()));

            press(in, R.id.speaker);
            TestApp.await(am::isSpeakerphoneOn);
            press(in, R.id.speaker);
            TestApp.await(() -> !am.isSpeakerphoneOn());

            View pad = in.findViewById(R.id.dtmfpad);
            // The first press shows the keypad. Each digit appears in the field and reaches the
            // engine.
            press(in, R.id.dtmf, R.id.dtmfone, R.id.dtmfstar, R.id.dtmfpound);
            assertEquals(View.VISIBLE, pad.getVisibility());
            assertEquals("1*#", text(in, R.id.dtmfEditText));
            assertEquals("1*#", engine.getFarEndDtmf());
            press(in, R.id.dtmf);       // the controls still answer while the keypad shows
            assertEquals(View.GONE, pad.getVisibility());
            press(in, R.id.dtmf);
            // With the keypad open, the back key hides it.
            key(in, KeyEvent.KEYCODE_BACK);
            assertEquals(View.GONE, pad.getVisibility());

            // Volume-up past the stream's maximum puts the slider at max + 1 and shows the "HD
            // voice" label.
            key(in, KeyEvent.KEYCODE_VOLUME_UP);
            assertTrue(in.volumeDialog.isShowing());
            assertEquals(max + 1, in.volumeSlider.getValue());
            assertEquals("HD voice", text(in, R.id.voice_gain_state));
            // Two volume-downs go from max + 1 to max - 1. The stream takes that value and the
            // label clears.
            key(in, KeyEvent.KEYCODE_VOLUME_DOWN);
            key(in, KeyEvent.KEYCODE_VOLUME_DOWN);
            assertEquals(max - 1, in.volumeSlider.getValue());
            assertEquals(max - 1, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
            assertEquals("", text(in, R.id.voice_gain_state));
        } finally {
            // In finally, so the call ends and the log is written even when an assertion fails.
            engine.CancelCall();
            awaitEnded();
        }
    }

    @Test
    public void historyListsLastingAndMissedCallsNewestFirst() throws Exception {
        start();
        long now = System.currentTimeMillis();
        CallLogDatabase db = new CallLogDatabase(TestApp.app()).open();   // outgoing 1:02:03, missed, outgoing 0 s, in
        // Ann's call is 3723000 ms = 1:02:03 long, two hours ago. The missed call is one minute
        // ago. A zero-length outgoing call and a 5 s incoming call are both at now.
        db.database.execSQL("INSERT INTO calllog (name, number, type, date, duration) VALUES ('Ann', '5550111', 2, "
                + (now - 7200000) + ", 3723000), ('', '5550122', 3, " + (now - 60000) + ", 0), ('', '5550133', 2, "
                + now + ", 0), ('', '5550144', 1, " + now + ", 5000)");
        db.close();
        tab(0);
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag("History").getView();
        // Measure and layout make the ListView create its row views, so getChildAt returns rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Of the four rows, only the missed call and the lasting outgoing call are listed, newest
        // first.
        assertEquals(2, list.getCount());
        View missed = list.getChildAt(0), out = list.getChildAt(1);
        assertEquals("5550122|5550122|00:00:00|1 min. ago", row(missed));
        assertEquals(android.R.drawable.sym_call_missed, icon(missed, R.id.call_type_icon));
        assertEquals("Ann|5550111|01:02:03|2 hr. ago", row(out));
        assertEquals(android.R.drawable.sym_call_outgoing, icon(out, R.id.call_type_icon));

        // Clicking a row puts its number and name in the dialer and switches to tab 2.
        list.performItemClick(out, 1, 0);
        TestApp.idle();
        TestApp.await(() -> "5550111".equals(input().getText().toString()));
        assertEquals("Ann", text(main, R.id.dialerContact));
        assertEquals(2, main.tabHost.getCurrentTab());
    }

    /**
     * Returns an empty cursor with the requested columns for any query, except data/7. For that
     * path it returns one row whose values fill the first two columns in order.
     */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            // The dialer shows this name as "Ann Lee". In the number, spaces, parentheses and
            // dashes are dropped, while "+", commas and "#" are kept.
            if (u.getPath().equals("/data/7")) c.addRow(new Object[] {"+44 (20) 7946-0018,,2#", "Ann|Lee"});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void contactsPickPutsContactInDialer() throws Exception {
        start();
        Field open = ContactsFragment.class.getDeclaredField("pickerOpen");   // static: as a new process has it
        open.setAccessible(true);
        // Resets the static flag, so opening tab 3 starts the picker.
        open.set(null, false);
        // Registers the provider under the contacts authority, so the picked data URI resolves to
        // it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        tab(3);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The picker must be started for result with request code 88, the code the result is
        // delivered with.
        assertEquals(88, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        TestApp.idle();
        TestApp.await(() -> "Ann Lee".equals(text(main, R.id.dialerContact)));
        assertEquals("+442079460018,,2#", input().getText().toString());
        assertEquals(2, main.tabHost.getCurrentTab());
        tab(3);
        // The flag is cleared once the result arrives, so the picker can open again.
        assertNotNull("the picker opens again", shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void moreIvrCallsTheProvidersIvrNumber() throws Exception {
        String ivr = Ckslibrary.ivrNumber;
        // Set only during start(). The IVR call below still dials "1777", so the number is taken
        // by then.
        Ckslibrary.ivrNumber = "1777";
        try {
            start();
        } finally {
            Ckslibrary.ivrNumber = ivr;
        }
        tab(4);
        press(R.id.more_ivr);
        TestApp.await(() -> DialerManager.state == CkslibraryEnum.ECallEstablished);
        assertEquals("1777", DialerManager.currentCall.number);
        DialerClient.getInstance().CancelCall();
        awaitEnded();
    }
}
