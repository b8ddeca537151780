package com.zalmerel.dialer.player;

import android.view.View;

/** On pause (or end of playback): hides the pause view and shows the play view. */
public final class PauseViewUpdater implements View.OnClickListener {
    /**
     * Never null here; the manager's views are read on each click, not cached.
     */
    private final AudioPlayerManager player;

    public PauseViewUpdater(AudioPlayerManager player) {
        this.player = player;
    }

    @Override
    public void onClick(View view) {
        // Either view may be unset; each is handled on its own, so a missing one doesn't stop the
        // other.
        if (player.pauseView != null) {
            player.pauseView.setVisibility(View.GONE);
        }
        if (player.playView != null) {
            player.playView.setVisibility(View.VISIBLE);
        }
    }
}
