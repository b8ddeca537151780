package com.zalmerel.dialer.player;

import android.view.View;

/** Pauses playback; the manager notifies its pause listeners. */
public final class PauseClickListener implements View.OnClickListener {
    private final AudioPlayerManager player;

    public PauseClickListener(AudioPlayerManager player) {
        this.player = player;
    }

    @Override
    public void onClick(View view) {
        // The pause listeners run even if nothing was playing, unless no player is loaded.
        player.pause();
    }
}
