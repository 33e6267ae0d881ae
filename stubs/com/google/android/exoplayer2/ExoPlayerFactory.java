/*
 * Part of a stand-in for ExoPlayer 2 (com.google.android.exoplayer:exoplayer 2.9), which no registry
 * here serves. Only the members this app calls are present; SimpleExoPlayer hands the playing on to
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

import android.content.Context;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer();
    }
}
