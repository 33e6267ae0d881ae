/*
 * Part of a stand-in for ExoPlayer 2 (com.google.android.exoplayer:exoplayer 2.9), which no registry
 * here serves. Only the members this app calls are present; SimpleExoPlayer hands the playing on to
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

/** Asked by the player view to prepare again when play is pressed on an idle player. */
public interface PlaybackPreparer {
    void preparePlayback();
}
