/*
 * Part of a stand-in for ExoPlayer 2 (com.google.android.exoplayer:exoplayer 2.9), which no registry
 * here serves. Only the members this app calls are present; SimpleExoPlayer hands the playing on to
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer2.source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One window per child, played in order. */
public final class ConcatenatingMediaSource implements MediaSource {
    public final List<MediaSource> sources;

    public ConcatenatingMediaSource(MediaSource... sources) {
        this.sources = new ArrayList<>(Arrays.asList(sources));
    }

    public void addMediaSource(MediaSource source) {
        sources.add(source);
    }
}
