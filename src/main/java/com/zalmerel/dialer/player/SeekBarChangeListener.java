/*
 * Moves the shared player to the position the user drags the seek bar to and updates the play time
 * to match.
 */
package com.zalmerel.dialer.player;

import android.widget.SeekBar;

/** Moves the player to the position the user drags the seek bar to. */
public final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    private final AudioPlayerManager player;

    public SeekBarChangeListener(AudioPlayerManager player) {
        this.player = player;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes not made by the user, such as the manager's own setProgress calls every 200 ms,
        // are ignored so they never cause a seek.
        if (!fromUser || player.mediaPlayer == null) {
            return;
        }
        player.mediaPlayer.seekTo(progress);
        player.updatePlayTime(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
