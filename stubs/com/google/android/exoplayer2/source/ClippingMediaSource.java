/*
 * Part of a stand-in for ExoPlayer 2 (com.google.android.exoplayer:exoplayer 2.9), which no registry
 * here serves. Only the members this app calls are present; SimpleExoPlayer hands the playing on to
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer2.source;

/** Plays startPositionUs..endPositionUs of its (single-window) source. */
public final class ClippingMediaSource implements MediaSource {
    public final MediaSource source;
    public final long startUs;
    public final long endUs;

    public ClippingMediaSource(MediaSource source, long startPositionUs, long endPositionUs) {
        this.source = source;
        this.startUs = startPositionUs;
        this.endUs = endPositionUs;
    }
}
