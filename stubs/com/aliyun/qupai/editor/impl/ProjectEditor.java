/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * Not an SDK class: the editor behind AliyunEditorFactory. It reads the project file written by
 * AliyunImportCreator and plays its clips one after the other through one android.media.MediaPlayer
 * on the given surface, calling onEnd after the last one; rate() sets the MediaPlayer's speed.
 * compose() concatenates the clips by sample copy (SampleCopier) off the main thread and calls back
 * on the main looper after it has returned. The speed change, the display mode and the background
 * colour need a decode / render / encode pipeline and are not redone: the composed file keeps the
 * clips' own timing and pictures.
 */
package com.aliyun.qupai.editor.impl;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.aliyun.common.media.SampleCopier;
import com.aliyun.editor.EditorCallBack;
import com.aliyun.editor.EffectType;
import com.aliyun.qupai.editor.AliyunIComposeCallBack;
import com.aliyun.qupai.editor.AliyunIEditor;
import com.aliyun.svideo.sdk.external.struct.AliyunIClipConstructor;
import com.aliyun.svideo.sdk.external.struct.common.AliyunVideoParam;
import com.aliyun.svideo.sdk.external.struct.common.VideoDisplayMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.schedulers.Schedulers;

final class ProjectEditor implements AliyunIEditor, AliyunIClipConstructor {
    private static final long TICK_MS = 50;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> paths = new ArrayList<>();
    private final List<long[]> spans = new ArrayList<>(); // {startMs, endMs} of each clip
    private final EditorCallBack callback;
    private final MediaPlayer player = new MediaPlayer();
    private final Runnable tick = this::tick;
    private final AtomicBoolean composeCancelled = new AtomicBoolean();
    private Surface surface;
    private int clip = -1; // clip loaded in the player; -1 after stop
    private boolean playing;
    private boolean released;
    private float speed = 1;
    private long totalMs;
    private volatile long positionMs; // on the source timeline; read by the app's progress thread

    ProjectEditor(String projectPath, EditorCallBack callback) {
        this.callback = callback;
        try (BufferedReader reader = new BufferedReader(new FileReader(projectPath))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] parts = line.split("\t");
                paths.add(parts[0]);
                spans.add(new long[]{Long.parseLong(parts[1]), Long.parseLong(parts[2])});
                totalMs += Long.parseLong(parts[2]) - Long.parseLong(parts[1]);
            }
        } catch (IOException | RuntimeException e) {
            paths.clear();
            spans.clear();
            totalMs = 0;
        }
        player.setOnCompletionListener(mp -> nextClip());
    }

    @Override
    public int init(SurfaceView surfaceView, Context context) {
        if (surfaceView != null) {
            SurfaceHolder holder = surfaceView.getHolder();
            holder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder h) {
                    setSurface(h.getSurface());
                }

                @Override
                public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder h) {
                    setSurface(null);
                }
            });
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                setSurface(holder.getSurface());
            }
        }
        return paths.isEmpty() ? -1 : 0;
    }

    @Override
    public void setDisplayView(TextureView view) {
        if (view.getSurfaceTexture() != null) {
            setSurface(new Surface(view.getSurfaceTexture()));
        }
    }

    private void setSurface(Surface surface) {
        this.surface = surface;
        if (!released) {
            player.setSurface(surface);
        }
    }

    /** The view shows the whole frame; fitting it otherwise would need the SDK's renderer. */
    @Override
    public void setDisplayMode(VideoDisplayMode mode) {
    }

    @Override
    public void setVolume(int volume) {
        player.setVolume(volume / 100f, volume / 100f);
    }

    /** The view's own background shows around the frame; see setDisplayMode. */
    @Override
    public void setFillBackgroundColor(int color) {
    }

    @Override
    public int play() {
        if (clip < 0 && !load(0, 0)) {
            return -1;
        }
        playing = true;
        player.start();
        applySpeed();
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
        return 0;
    }

    @Override
    public int pause() {
        handler.removeCallbacks(tick);
        if (playing) {
            playing = false;
            player.pause();
        }
        return 0;
    }

    @Override
    public int resume() {
        return play();
    }

    @Override
    public int stop() {
        pause();
        clip = -1;
        positionMs = 0;
        return 0;
    }

    @Override
    public int replay() {
        return load(0, 0) ? play() : -1;
    }

    /** Takes a time on the source timeline; playing goes on if it was on. */
    @Override
    public int seek(long timeUs) {
        long target = Math.max(0, timeUs / 1000);
        for (int i = 0; i < spans.size(); i++) {
            long length = spans.get(i)[1] - spans.get(i)[0];
            if (target < length || i == spans.size() - 1) {
                return load(i, Math.min(target, length)) ? 0 : -1;
            }
            target -= length;
        }
        return -1;
    }

    private boolean load(int index, long offsetMs) {
        if (index >= paths.size()) {
            return false;
        }
        try {
            if (index != clip) {
                clip = -1;
                player.reset();
                player.setDataSource(paths.get(index));
                player.setSurface(surface);
                player.prepare();
                clip = index;
                callback.onDataReady();
                if (playing) {
                    player.start();
                    applySpeed();
                }
            }
            player.seekTo((int) (spans.get(index)[0] + offsetMs));
            positionMs = startOf(index) + offsetMs;
            return true;
        } catch (IOException | RuntimeException e) {
            pause();
            handler.post(() -> callback.onError(-1));
            return false;
        }
    }

    private long startOf(int index) {
        long start = 0;
        for (int i = 0; i < index; i++) {
            start += spans.get(i)[1] - spans.get(i)[0];
        }
        return start;
    }

    private void tick() {
        if (!playing || clip < 0) {
            return;
        }
        long position = player.getCurrentPosition();
        positionMs = startOf(clip) + position - spans.get(clip)[0];
        if (position >= spans.get(clip)[1]) {
            nextClip();
        } else {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    private void nextClip() {
        if (clip >= 0 && clip + 1 < paths.size()) {
            load(clip + 1, 0);
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, TICK_MS);
        } else if (playing) {
            pause();
            positionMs = totalMs;
            callback.onEnd(0);
        }
    }

    private void applySpeed() {
        // Set while playing only: a paused MediaPlayer starts when given a speed.
        if (playing && Build.VERSION.SDK_INT >= 23) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public long getCurrentPlayPosition() {
        return (long) (positionMs * 1000 / speed);
    }

    @Override
    public long getDuration() {
        return (long) (totalMs * 1000 / speed);
    }

    @Override
    public long getStreamDuration() {
        return totalMs * 1000;
    }

    /** One speed for the whole project: the span arguments are not used. */
    @Override
    public int rate(float rate, long startTimeUs, long durationUs, boolean needOriginDuration) {
        speed = rate;
        applySpeed();
        return 0;
    }

    @Override
    public void resetEffect(EffectType type) {
        speed = 1;
        applySpeed();
    }

    @Override
    public int compose(AliyunVideoParam param, String outputPath, AliyunIComposeCallBack composeCallback) {
        if (paths.isEmpty()) {
            return -1;
        }
        String[] files = paths.toArray(new String[0]);
        long[] starts = new long[files.length];
        long[] ends = new long[files.length];
        for (int i = 0; i < files.length; i++) {
            starts[i] = spans.get(i)[0] * 1000;
            ends[i] = spans.get(i)[1] * 1000;
        }
        composeCancelled.set(false);
        Schedulers.io().scheduleDirect(() -> {
            try {
                SampleCopier.copy(files, starts, ends, outputPath, composeCancelled,
                        percent -> handler.post(() -> composeCallback.onComposeProgress(percent)));
                if (composeCancelled.get()) {
                    new File(outputPath).delete();
                } else {
                    handler.post(composeCallback::onComposeCompleted);
                }
            } catch (Exception e) {
                new File(outputPath).delete();
                handler.post(() -> composeCallback.onComposeError(-1));
            }
        });
        return 0;
    }

    @Override
    public void cancelCompose() {
        composeCancelled.set(true);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        playing = false;
        released = true;
        player.release();
    }

    @Override
    public AliyunIClipConstructor getSourcePartManager() {
        return this;
    }
}
