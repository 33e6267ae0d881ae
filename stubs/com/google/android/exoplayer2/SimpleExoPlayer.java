/*
 * Part of a stand-in for ExoPlayer 2 (com.google.android.exoplayer:exoplayer 2.9), which no registry
 * here serves. Only the members this app calls are present. The source tree is flattened into
 * windows (file, start, end); one android.media.MediaPlayer plays the current window, a handler on
 * the main looper watches its end and moves on to the next window, starting over for a looping
 * source.
 */
package com.google.android.exoplayer2;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {
    private static final long TICK_MS = 50;

    private static final class Window {
        final String path;
        final long startMs;
        final long endMs; // C.TIME_END_OF_SOURCE: to the end of the file

        Window(String path, long startMs, long endMs) {
            this.path = path;
            this.startMs = startMs;
            this.endMs = endMs;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new ArrayList<>();
    private final List<Window> windows = new ArrayList<>();
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Runnable tick = this::tick;
    private boolean looping;
    private boolean seeking;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private String openPath;
    private Surface surface;
    private int windowIndex;
    private long positionMs;

    SimpleExoPlayer() {
        mediaPlayer.setOnCompletionListener(mp -> next());
        mediaPlayer.setOnSeekCompleteListener(mp -> seeking = false);
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    /** Without resetPosition the window and position set by seekTo (or played so far) are kept. */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        long position = getContentPosition();
        windows.clear();
        looping = false;
        flatten(mediaSource, windows);
        if (resetPosition || windowIndex >= windows.size()) {
            windowIndex = 0;
            position = 0;
        }
        openPath = null;
        open(windowIndex, position);
    }

    /**
     * Only these four source types are read, and any other MediaSource adds no window, whereas
     * ExoPlayer plays whatever source it is given.
     */
    private void flatten(MediaSource source, List<Window> out) {
        if (source instanceof ExtractorMediaSource) {
            out.add(new Window(((ExtractorMediaSource) source).uri.getPath(), 0, C.TIME_END_OF_SOURCE));
        } else if (source instanceof ClippingMediaSource) {
            ClippingMediaSource clip = (ClippingMediaSource) source;
            List<Window> inner = new ArrayList<>();
            flatten(clip.source, inner);
            Window w = inner.get(0);
            out.add(new Window(w.path, w.startMs + clip.startUs / 1000, w.startMs + clip.endUs / 1000));
        } else if (source instanceof ConcatenatingMediaSource) {
            for (MediaSource child : ((ConcatenatingMediaSource) source).sources) {
                flatten(child, out);
            }
        } else if (source instanceof LoopingMediaSource) {
            looping = true;
            flatten(((LoopingMediaSource) source).source, out);
        }
    }

    private void open(int index, long position) {
        handler.removeCallbacks(tick);
        windowIndex = index;
        positionMs = position;
        if (windows.isEmpty()) {
            setState(STATE_ENDED);
            return;
        }
        Window window = windows.get(index);
        try {
            if (!window.path.equals(openPath)) {
                openPath = null;
                mediaPlayer.reset();
                mediaPlayer.setDataSource(window.path);
                mediaPlayer.setSurface(surface);
                // MediaPlayer.prepare() blocks the calling thread, and listeners hear READY before
                // prepare returns; ExoPlayer prepares on its own thread, passes through
                // STATE_BUFFERING and reports the change later.
                mediaPlayer.prepare();
                openPath = window.path;
            }
            seeking = true;
            mediaPlayer.seekTo((int) (window.startMs + position));
        } catch (Exception e) {
            setState(STATE_IDLE);
            // Delivered later, as ExoPlayer does, so a listener that prepares again does not recurse.
            handler.post(() -> {
                for (EventListener listener : new ArrayList<>(listeners)) {
                    listener.onPlayerError(new ExoPlaybackException(e));
                }
            });
            return;
        }
        // Every window change, including the automatic move to the next window, reports READY
        // again through onPlayerStateChanged; ExoPlayer reports no state change there and calls
        // onPositionDiscontinuity instead.
        setState(STATE_READY);
        applyPlayWhenReady();
    }

    private void applyPlayWhenReady() {
        if (state != STATE_READY) {
            return;
        }
        if (playWhenReady) {
            mediaPlayer.start();
            handler.postDelayed(tick, TICK_MS);
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    private void tick() {
        Window window = windows.get(windowIndex);
        if (window.endMs != C.TIME_END_OF_SOURCE && mediaPlayer.getCurrentPosition() >= window.endMs) {
            next();
        } else if (state == STATE_READY && playWhenReady) {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    private void next() {
        if (windowIndex + 1 < windows.size()) {
            open(windowIndex + 1, 0);
        } else if (looping) {
            open(0, 0);
        } else {
            handler.removeCallbacks(tick);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            positionMs = getContentPosition();
            setState(STATE_ENDED);
        }
    }

    private void setState(int newState) {
        state = newState;
        notifyState();
    }

    private void notifyState() {
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        handler.removeCallbacks(tick);
        applyPlayWhenReady();
        // Listeners are told even when the flag did not change, while ExoPlayer notifies only on a
        // change.
        notifyState();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        if (windows.isEmpty()) {
            this.windowIndex = windowIndex;
            this.positionMs = positionMs;
        } else {
            // An index past the last window is clamped to it, where ExoPlayer throws
            // IllegalSeekPositionException.
            open(Math.min(windowIndex, windows.size() - 1), positionMs);
        }
    }

    @Override
    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    @Override
    public long getContentPosition() {
        if (state == STATE_READY && !seeking) {
            return Math.max(0, mediaPlayer.getCurrentPosition() - windows.get(windowIndex).startMs);
        }
        return positionMs;
    }

    @Override
    public long getDuration() {
        // Also TIME_UNSET once ended, while ExoPlayer still reports the known duration in
        // STATE_ENDED.
        if (state != STATE_READY) {
            return C.TIME_UNSET;
        }
        Window window = windows.get(windowIndex);
        long end = window.endMs == C.TIME_END_OF_SOURCE ? mediaPlayer.getDuration() : window.endMs;
        return end - window.startMs;
    }

    @Override
    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        mediaPlayer.setSurface(surface);
    }

    public void release() {
        handler.removeCallbacks(tick);
        listeners.clear();
        state = STATE_IDLE;
        mediaPlayer.release();
    }
}
