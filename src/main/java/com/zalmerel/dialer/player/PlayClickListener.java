package com.zalmerel.dialer.player;

import android.view.View;

/** Starts or resumes playback; the manager notifies its play listeners. */
public final class PlayClickListener implements View.OnClickListener {
    /**
     * Never null here; every click goes to this one manager.
     */
    private final AudioPlayerManager player;

    public PlayClickListener(AudioPlayerManager player) {
        this.player = player;
    }

    @Override
    public void onClick(View view) {
        // Changes no views itself; the manager's play listeners swap them.
        player.start();
    }
}
