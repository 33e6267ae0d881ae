/*
 * Part of a stand-in for ExoPlayer 2 (com.google.android.exoplayer:exoplayer 2.9), which no registry
 * here serves. Only the members this app calls are present; SimpleExoPlayer hands the playing on to
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

import android.view.Surface;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        default void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        default void onLoadingChanged(boolean isLoading) {
        }

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onRepeatModeChanged(int repeatMode) {
        }

        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }

        default void onPositionDiscontinuity(int reason) {
        }

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        default void onSeekProcessed() {
        }
    }

    void addListener(EventListener listener);

    int getPlaybackState();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(int windowIndex, long positionMs);

    int getCurrentWindowIndex();

    /** Position in the current window, in milliseconds. */
    long getContentPosition();

    /** Length of the current window in milliseconds, or C.TIME_UNSET before it is known. */
    long getDuration();

    void setVideoSurface(Surface surface);
}
