/*
 * Part of a stand-in for ExoPlayer 2 (com.google.android.exoplayer:exoplayer 2.9), which no registry
 * here serves. Only the members this app calls are present; SimpleExoPlayer hands the playing on to
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

public final class C {
    public static final int INDEX_UNSET = -1;
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    /** A clip end meaning "to the end of the file". */
    public static final long TIME_END_OF_SOURCE = Long.MIN_VALUE;

    private C() {
    }
}
