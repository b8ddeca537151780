/*
 * Writes small WAV files into the records folder with chosen modification times, then opens the
 * records screen, the audio player and About, reading their views and the intents they start. The
 * records screen loads its list with an AsyncTask, so records() runs that task inline and idles
 * the main looper before any view is read. File names and times set what each row shows, and rows
 * fall under a header for each day. The player runs on Robolectric's shadow MediaPlayer, which is
 * told the file's duration, and the main looper clock drives its progress updates.
 */
package com.zalmerel.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.component.Ckslibrary;
import com.goldlite.dialer.R;
import com.zalmerel.dialer.player.AudioPlayerManager;
import com.zalmerel.dialer.view.AudioPlayerActivity;
import com.zalmerel.dialer.view.CallRecordsActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

// Call records list, the audio player it opens, and About.
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    /**
     * The folder the records screen reads, under external storage; tests create it themselves
     * because an absent folder is a case the screen must handle.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Gold Dialer Lite/records");

    /**
     * RIFF sizes are little-endian while DataOutputStream writes big-endian, hence
     * Integer.reverseBytes; 36 + data counts the bytes after the size field: WAVE (4), the fmt
     * chunk with its header (24) and the data header (8).
     */
    private File record(String name, long time) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            int data = 48000;   // 3 s of 8 kHz 16-bit mono PCM
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + data));
            out.writeBytes("WAVEfmt ");
            out.write(new byte[]{16, 0, 0, 0, 1, 0, 1, 0, 0x40, 0x1f, 0, 0, (byte) 0x80, 0x3e, 0, 0, 2, 0, 16, 0});
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(data));
            out.write(new byte[data]);
        }
        // The time the screen sorts and dates by; callers pass whole seconds because
        // setLastModified may truncate to the file system's precision.
        f.setLastModified(time);
        return f;
    }

    // Builds the records screen and waits for its loading task.
    private static CallRecordsActivity records() {
        // Makes AsyncTask's background step run on the calling thread, so after setup only its
        // posted result is left, which idle delivers.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CallRecordsActivity activity = Robolectric.buildActivity(CallRecordsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Renders one row as header/contact time, with the header part only when it is visible, so one
     * string checks both grouping and content.
     */
    private static String row(ListView list, int i) {
        View v = list.getAdapter().getView(i, null, list);
        TextView header = v.findViewById(R.id.record_header);
        return (header.getVisibility() == View.VISIBLE ? header.getText() + "/" : "")
                + ((TextView) v.findViewById(R.id.record_contact)).getText() + " " + ((TextView) v.findViewById(R.id.record_time)).getText();
    }

    @Test
    public void listsRecordsNewestFirstUnderDayHeaders() throws Exception {
        ListView list = records().findViewById(R.id.list);
        // With no folder the list gets no adapter, and an empty folder behaves the same.
        assertNull(list.getAdapter());   // no folder
        dir.mkdirs();
        assertNull(records().<ListView>findViewById(R.id.list).getAdapter());   // empty folder

        // Rounded to whole seconds so the times formatted below match what the file system keeps.
        long now = System.currentTimeMillis() / 1000 * 1000;
        long older = now - 3 * DateUtils.DAY_IN_MILLIS;
        // Written out of order so the sort is tested; the expected order is now, now - 2 s, one
        // day back, three days back.
        record("5550199_2.wav", now - DateUtils.DAY_IN_MILLIS);
        record("Bob_5550111_3.wav", older);
        record("Alice_5550100_1.wav", now);
        File carol = record("Carol_5550122_4.wav", now - 2000);
        SimpleDateFormat hm = new SimpleDateFormat("hh:mm a");
        list = records().findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        // Only the first row of each day has a header: Today, Yesterday, then a full date for
        // older days; Carol, on Alice's day, has none, and a name with no contact part shows the
        // number.
        assertEquals("Today/Alice " + hm.format(new Date(now)), row(list, 0));
        assertEquals("Carol " + hm.format(new Date(now - 2000)), row(list, 1));
        assertEquals("Yesterday/5550199 " + hm.format(new Date(now - DateUtils.DAY_IN_MILLIS)), row(list, 2));
        assertEquals(new SimpleDateFormat("EEE, MMM dd, yyyy").format(new Date(older)) + "/Bob " + hm.format(new Date(older)), row(list, 3));

        // Deletes Carol through the row's delete button and the confirm dialog; the file goes and
        // the yesterday row moves up to index 1 with its header.
        list.getAdapter().getView(1, null, list).findViewById(R.id.record_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure to Delete?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(carol.exists());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Yesterday/5550199 " + hm.format(new Date(now - DateUtils.DAY_IN_MILLIS)), row(list, 1));
    }

    @Test
    public void playerPlaysPausesSeeksSharesAndReleases() throws Exception {
        long time = System.currentTimeMillis() / 1000 * 1000;
        File file = record("Alice_5550100_1.wav", time);
        // Tells the shadow player this file lasts 3000 ms with no preparation delay, so it can be
        // prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestApp.app(), Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(3000, 0));

        // tapping the row opens the player
        CallRecordsActivity records = records();
        ListView list = records.findViewById(R.id.list);
        // Tapping row 0 starts the player with the file name as an extra; the activity is then
        // built from that same intent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = shadowOf(records).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Alice_5550100_1.wav", open.getStringExtra("fileName"));
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, open).setup().get();

        assertEquals("Contact: Alice", ((TextView) player.findViewById(R.id.tv_fileid)).getText().toString());
        assertEquals("Date: " + new SimpleDateFormat("d MMM yyyy hh:mm:ss a").format(new Date(time)),
                ((TextView) player.findViewById(R.id.tv_date_created)).getText().toString());
        AudioPlayerManager manager = AudioPlayerManager.getInstance();
        // The player starts at once; the total of 3000 ms shows as 0:03, and play is hidden while
        // playing.
        assertTrue(manager.mediaPlayer.isPlaying());
        assertEquals("0:03", player.totalTimeView.getText().toString());
        assertEquals(View.GONE, player.playView.getVisibility());
        // The seek bar works in milliseconds: 1200 ms of looper time gives a progress of 1000 to
        // 1200 depending on the last 200 ms tick, shown as 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        int progress = player.seekBar.getProgress();   // updated every 200 ms
        assertTrue(String.valueOf(progress), progress >= 1000 && progress <= 1200);
        assertEquals("0:01", player.playTimeView.getText().toString());

        player.pauseView.performClick();
        assertFalse(manager.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, player.playView.getVisibility());
        assertEquals(View.GONE, player.pauseView.getVisibility());
        // A user drag (fromUser true) while paused moves the player to 2500 ms; the time shows
        // 0:02 because seconds are cut, not rounded.
        shadowOf(player.seekBar).getOnSeekBarChangeListener().onProgressChanged(player.seekBar, 2500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2500, manager.mediaPlayer.getCurrentPosition());
        assertEquals("0:02", player.playTimeView.getText().toString());
        player.playView.performClick();
        assertTrue(manager.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, player.pauseView.getVisibility());
        // From 2500 ms, 600 ms passes the 3000 ms end: playback stops, the bar and time show the
        // full length, and play is offered again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));   // plays to the end
        assertFalse(manager.mediaPlayer.isPlaying());
        assertEquals("0:03", player.playTimeView.getText().toString());
        assertEquals(3000, player.seekBar.getProgress());
        assertEquals(View.VISIBLE, player.playView.getVisibility());

        // Share wraps an ACTION_SEND of the file's Uri, typed audio/wav, in a chooser.
        player.findViewById(R.id.share_toolbar).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/wav", share.getType());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Back releases the shared AudioPlayerManager's player, leaving its field null, and closes
        // the screen.
        player.findViewById(R.id.back_toolbar_share).performClick();
        assertNull(manager.mediaPlayer);
        assertTrue(player.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndOpensLinks() {
        // componentVersion is static; it is saved and restored in finally so other tests see its
        // value.
        int version = Ckslibrary.componentVersion;
        Ckslibrary.componentVersion = 7;
        try {
            Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
            // The version text is 10.8.1 followed by the component version, here 7.
            assertEquals("Version 10.8.1.7", ((TextView) about.findViewById(R.id.version)).getText().toString());
            int[] links = {R.id.fb, R.id.gplus, R.id.twitter};
            String[] urls = {"https://social.example/pages/sample-app", "http://profiles.example/sample-app/", "https://microblog.example/sampleapp"};
            // Each link starts a VIEW intent for its address; reading it off the record leaves the
            // next click's intent next in line.
            for (int i = 0; i < links.length; i++) {
                about.findViewById(links[i]).performClick();
                Intent view = shadowOf(about).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals(urls[i], view.getDataString());
            }
        } finally {
            Ckslibrary.componentVersion = version;
        }
    }
}
