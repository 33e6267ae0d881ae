/*
 * Part of a stand-in for ExoPlayer 2 (com.google.android.exoplayer:exoplayer 2.9), which no registry
 * here serves. Only the members this app calls are present; SimpleExoPlayer hands the playing on to
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer2.source;

/** A file, or a clipping, concatenation or loop of other sources; SimpleExoPlayer reads the tree. */
public interface MediaSource {
}
