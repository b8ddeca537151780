package com.zalmerel.dialer.player;

import android.view.View;

/** On play: hides the play view and shows the pause view. */
public final class PlayViewUpdater implements View.OnClickListener {
    /**
     * Never null here; the views are read from it on each click.
     */
    private final AudioPlayerManager player;

    public PlayViewUpdater(AudioPlayerManager player) {
        this.player = player;
    }

    @Override
    public void onClick(View view) {
        // Either view may be unset; each is handled on its own, so one missing doesn't stop the
        // other.
        if (player.playView != null) {
            player.playView.setVisibility(View.GONE);
        }
        if (player.pauseView != null) {
            player.pauseView.setVisibility(View.VISIBLE);
        }
    }
}
