/*
 * Plays one recorded call file chosen by the extras of the launching intent, and shows the contact
 * name and creation date above the controls. onCreate builds the file path and gives its Uri to
 * the shared AudioPlayerManager singleton. Unless that manager already uses its default UI,
 * onCreate wires this screen's play, pause, seek bar and time views into it, then starts playback.
 * The toolbar can share the same file through a send chooser. Back stops and releases the
 * manager's media player, and onDestroy releases the manager on any exit.
 */
package com.zalmerel.dialer.view;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalmerel.dialer.player.AudioPlayerManager;
import com.zalmerel.dialer.player.PauseClickListener;
import com.zalmerel.dialer.player.PauseViewUpdater;
import com.zalmerel.dialer.player.PlayClickListener;
import com.zalmerel.dialer.player.PlayViewUpdater;
import com.zalmerel.dialer.player.SeekBarChangeListener;
import com.goldlite.dialer.R;

import java.io.File;

public class AudioPlayerActivity extends Activity implements SensorEventListener, View.OnClickListener {

    private String filePath;
    /**
     * Built once in onCreate and reused as the shared stream in onClick.
     */
    private Uri fileUri;
    public TextView playTimeView;
    public TextView totalTimeView;
    public ImageView playView;
    public ImageView pauseView;
    public SeekBar seekBar;
    private int playbackState = 0;
    private Handler handler = new Handler();


    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dismisses a non-secure keyguard so the player can show over the lock screen, and ignores
        // touches judged to be cheek presses while the phone is held to the ear.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        // This must run before setContentView, because the platform rejects window feature
        // requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.audio_player);
        playView= (ImageView) findViewById(R.id.play);
        pauseView= (ImageView) findViewById(R.id.pause);
        seekBar= (SeekBar) findViewById(R.id.media_seekbar);
        playTimeView= (TextView) findViewById(R.id.playback_time);
        totalTimeView= (TextView) findViewById(R.id.total_time);
        Intent recievedIntent=getIntent();

        // The path is the directory extra, then a slash, then the file name. getExtras() must be
        // non-null, so this screen expects to be started with these extras, as CallRecordsActivity
        // does.
        filePath=recievedIntent.getExtras().getString("filePath")+"/"+recievedIntent.getExtras().getString("fileName");
        String contactName=recievedIntent.getExtras().getString("contactName");
        String dateCreated=recievedIntent.getExtras().getString("dateCreated");
        TextView fileIdView=(TextView) findViewById(R.id.tv_fileid);
        fileIdView.setText("Contact: "+contactName);
        TextView dateCreatedView=(TextView) findViewById(R.id.tv_date_created);
        dateCreatedView.setText("Date: "+dateCreated);
        fileUri=Uri.fromFile(new File(filePath));
        // setFileSource returns the singleton itself. Later lines read
        // player.mediaPlayer.getDuration(), so they rely on this call having set up the player.
        AudioPlayerManager player=AudioPlayerManager.getInstance().setFileSource(getApplicationContext(),fileUri);

        // attach the player controls to this screen's views
        if (playView == null) {
            throw new NullPointerException("PlayView cannot be null");
        }
        // When the manager already uses its default UI, each view block below only logs a warning
        // and leaves the manager's views alone. The total time view is set either way.
        if (player.usingDefaultUi) {
            Log.w(AudioPlayerManager.TAG, "Already using default UI. Setting play view will have no effect");
        } else {
            player.playView = playView;
            if (player.playView == null) {
                throw new NullPointerException("Play view cannot be null");
            }
            // Index 0 puts the view updater first in the manager's play listener list, ahead of
            // any already registered.
            player.playListeners.add(0, new PlayViewUpdater(player));
            player.playView.setOnClickListener(new PlayClickListener(player));
        }
        if (pauseView == null) {
            throw new NullPointerException("PauseView cannot be null");
        }
        if (player.usingDefaultUi) {
            Log.w(AudioPlayerManager.TAG, "Already using default UI. Setting pause view will have no effect");
        } else {
            player.pauseView = pauseView;
            if (player.pauseView == null) {
                throw new NullPointerException("Pause view cannot be null");
            }
            // As for play, the updater goes first in pauseListeners.
            player.pauseListeners.add(0, new PauseViewUpdater(player));
            player.pauseView.setOnClickListener(new PauseClickListener(player));
        }
        if (player.usingDefaultUi) {
            Log.w(AudioPlayerManager.TAG, "Already using default UI. Setting seek bar will have no effect");
        } else {
            player.seekBar = seekBar;
            // The seek range is the duration in milliseconds as MediaPlayer reports it, cast to
            // int, with the thumb at 0; for example, a duration of 95000 gives max 95000.
            if (player.seekBar != null) {
                long duration = player.mediaPlayer.getDuration();
                player.seekBar.setMax((int) duration);
                player.seekBar.setProgress(0);
                player.seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(player));
            }
        }
        if (player.usingDefaultUi) {
            Log.w(AudioPlayerManager.TAG, "Already using default UI. Setting play time will have no effect");
        } else {
            player.playTimeView = playTimeView;
            player.updatePlayTime(0);
        }
        player.setTotalTimeView(totalTimeView);
        // Playback begins only once the views and listeners above are in place.
        AudioPlayerManager.getInstance().start();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onClick(View v) {
        // The back toolbar item goes through onBackPressed, so it gets the same player cleanup as
        // the hardware back key.
        switch (v.getId()) {
            case R.id.back_toolbar_share:
                onBackPressed();
                break;
            case R.id.share_toolbar:
                /*--- Share callLog audio ---*/
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("audio/wav");
                // The receiving app gets the recording's file Uri as EXTRA_STREAM. The chooser
                // lets the user pick that app each time.
                shareIntent.putExtra(Intent.EXTRA_STREAM,fileUri);
                startActivity(Intent.createChooser(shareIntent,"Share audio using"));
                break;
            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
       /*
       release the player on activity finish
        */
        AudioPlayerManager player = AudioPlayerManager.getInstance();
        // Stops, resets and releases in that order, then nulls both references so other code sees
        // no active player or source. This is skipped if the player is already gone.
        if (player.mediaPlayer != null) {
            player.mediaPlayer.stop();
            player.mediaPlayer.reset();
            player.mediaPlayer.release();
            player.mediaPlayer = null;
            player.fileSource = null;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Releases the singleton on any destruction, including ones that never went through
        // onBackPressed.
        AudioPlayerManager.getInstance().release();
        super.onDestroy();
    }
}
