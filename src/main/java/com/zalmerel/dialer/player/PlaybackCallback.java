package com.zalmerel.dialer.player;

/** Implemented by the screen that lists the recordings (see CallRecordsAdapter). */
public interface PlaybackCallback {
}
