/*
 * A single shared instance owns one MediaPlayer for one file at a time and keeps the attached
 * views in step with it. setFileSource releases any previous player, clears both listener lists
 * and prepares the new file synchronously; start and pause then act on that player and call the
 * play or pause listeners with the play or pause view. While playing, a runnable on the
 * main-thread handler moves the seek bar and play time every 200 ms, and completion or pause stops
 * it. Callers must fill the public view and listener fields after setFileSource, because it clears
 * the listener lists.
 */
package com.zalmerel.dialer.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Plays one audio file with a {@link MediaPlayer} and keeps the attached
 * play/pause views, seek bar and play time in step with the playback.
 */
public final class AudioPlayerManager {
    public static String TAG = "AudioPlayerManager";
    private static final long PROGRESS_INTERVAL_MS = 200L;
    private static AudioPlayerManager instance = null;

    public boolean usingDefaultUi = false;
    public MediaPlayer mediaPlayer;
    public Uri fileSource;
    public ImageView playView;
    public ImageView pauseView;
    public SeekBar seekBar;
    public TextView playTimeView;
    public List<View.OnClickListener> playListeners = new ArrayList<>();
    public List<View.OnClickListener> pauseListeners = new ArrayList<>();

    private TextView totalTimeView;
    private boolean prepared = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Stops rescheduling itself once the player is gone or no longer playing, so a pause or
     * completion ends the updates even if a post was already queued.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                return;
            }
            int position = mediaPlayer.getCurrentPosition();
            if (seekBar != null) {
                seekBar.setProgress(position);
            }
            updatePlayTime(position);
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    private AudioPlayerManager() {
    }

    public static AudioPlayerManager getInstance() {
        if (instance == null) {
            instance = new AudioPlayerManager();
        }
        return instance;
    }

    /**
     * Loads the given file into a new, prepared media player, releasing the previous one.
     * The listeners of the previous screen are dropped.
     */
    public AudioPlayerManager setFileSource(Context context, Uri uri) {
        // Pending updates are removed first so the runnable never touches the player that is about
        // to be released.
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        playListeners.clear();
        pauseListeners.clear();
        // prepared stays false if setDataSource or prepare throws, which makes start do nothing
        // and setTotalTimeView show 0:00; this is still returned, so calls can be chained.
        prepared = false;
        fileSource = uri;
        mediaPlayer = new MediaPlayer();
        // On completion the seek bar is set to its max and the play time to the full duration,
        // then the pause listeners run so the views switch back to play.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(progressUpdater);
                if (seekBar != null) {
                    seekBar.setProgress(seekBar.getMax());
                }
                updatePlayTime(mp.getDuration());
                notifyListeners(pauseListeners, pauseView);
            }
        });
        try {
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepare();
            prepared = true;
        } catch (Exception e) {
            Log.e(TAG, "Cannot open " + uri + ": " + e);
            Toast.makeText(context, "Cannot play this recording", Toast.LENGTH_SHORT).show();
        }
        return this;
    }

    public void start() {
        if (mediaPlayer == null || !prepared) {
            return;
        }
        mediaPlayer.start();
        notifyListeners(playListeners, playView);
        // Removing before posting keeps a single update chain when start is called while the
        // player is already playing.
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    public void pause() {
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // Pause listeners run even when the player was not playing, so the views are reset either
        // way.
        notifyListeners(pauseListeners, pauseView);
    }

    /** Stops and releases the media player, e.g. when the player screen is destroyed. */
    public void release() {
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Only the player and source are cleared; the listener lists and view fields are kept.
        fileSource = null;
    }

    public void updatePlayTime(int timeMs) {
        if (playTimeView != null) {
            playTimeView.setText(formatTime(timeMs));
        }
    }

    public void setTotalTimeView(TextView view) {
        totalTimeView = view;
        if (totalTimeView != null) {
            // Duration is read only from a prepared player; otherwise 0:00 is shown.
            int duration = (mediaPlayer != null && prepared) ? mediaPlayer.getDuration() : 0;
            totalTimeView.setText(formatTime(duration));
        }
    }

    private static String formatTime(int timeMs) {
        // Negative times count as zero; for example, 125400 ms gives 125 s, shown as 2:05.
        int totalSeconds = Math.max(timeMs, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    private static void notifyListeners(List<View.OnClickListener> listeners, View view) {
        // Iterates over a copy, so a listener may change the list without a
        // ConcurrentModificationException.
        for (View.OnClickListener listener : new ArrayList<>(listeners)) {
            listener.onClick(view);
        }
    }
}
