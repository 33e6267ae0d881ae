/*
 * Runs a background loop that reads the playback position from an AlivcEditView.PlaybackProgress
 * source. Whenever the position changes, the loop hands it, with its fraction of the total
 * duration, to the source's setProgress on the main thread. The host calls startPlayback once,
 * then pause, resumePlayback and stopPlayback from any thread; these change state under pauseLock,
 * which the loop checks at the top of each pass. updateDuration refreshes the total that the
 * fraction is based on, and resetLastPosition makes the next poll post even if the position is
 * unchanged.
 */
package com.rendalia.screenrecorder.alivideo.edit;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.rendalia.screenrecorder.alivideo.view.AlivcEditView;

/**
 * Polls the source position every 50 ms and posts it to the main thread only when it has changed.
 * state starts as STOPPING until run() sets RUNNING.
 */
public class EditPlayThread extends Thread {
    private String logTag = "AliEditPlayThread";
    /**
     * Fixed at 1; it serves both as the message's what and as the handler's switch case, so only
     * case 1 does work.
     */
    private final int type;
    protected AlivcEditView.PlaybackProgress source;
    private final Object pauseLock = new Object();
    private long totalDuration;
    private long position = 0;
    private final Object positionLock = new Object();
    private Handler handler;
    /**
     * -1 matches no position the loop stores, so the first poll after run or a reset always posts.
     */
    private long lastPosition = -1;
    private final static byte RUNNING = 1;
    private final static byte PAUSED = 2;
    private final static byte STOPPING = 3;
    private volatile byte state = STOPPING;

    public EditPlayThread(AlivcEditView.PlaybackProgress source) {
        this.type = 1;
        // Built on the main looper, so setProgress runs on the UI thread whichever thread
        // constructs this object.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                long duration = msg.getData().getLong("duration");
                if (msg.what == type) {
                    float progress = msg.getData().getFloat("rate");
                    switch (type) {
                        case 1:
                            if (EditPlayThread.this.source != null) {
                                EditPlayThread.this.source.setProgress(duration, progress);
                            }

                            break;
                        default:
                            break;
                    }
                }

            }
        };
        this.source = source;
        // The source must be non-null here; its duration is the divisor for every fraction until
        // updateDuration is called.
        this.totalDuration = this.source.getDuration();
    }

    public void updateDuration() {
        this.totalDuration = this.source.getDuration();
    }

    public void resetLastPosition() {
        this.lastPosition = -1L;
    }

    public void run() {
        super.run();
        synchronized (this.pauseLock) {
            this.state = RUNNING;
            this.lastPosition = -1L;
        }

        while (true) {
            synchronized (this.pauseLock) {
                if (this.state == PAUSED) {
                    try {
                        // Blocks until resumePlayback or stopPlayback notifies. After a resume,
                        // this iteration still polls once; after a stop, it returns below.
                        this.pauseLock.wait();
                        Log.d(this.logTag, "TimelineBar resuming");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (this.state == STOPPING) {
                    this.position = 0L;
                    return;
                }
            }

            synchronized (this.positionLock) {
                this.position = this.source.getCurrentPosition();
            }

            // Only changed positions are posted, so a stalled player sends no messages, while
            // polling continues every 50 ms either way.
            if (this.position != this.lastPosition) {
                this.postProgress(this.position);
                this.lastPosition = this.position;
            }

            try {
                sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void startPlayback() {
        // Thread.start may be called only once; a second call throws IllegalThreadStateException.
        this.start();
    }

    public void resumePlayback() {
        synchronized (this.pauseLock) {
            this.state = RUNNING;
            this.pauseLock.notify();
        }
    }

    /**
     * Ends the thread at its next check, also while it is paused. The host calls it when it
     * releases the source.
     */
    public void stopPlayback() {
        synchronized (this.pauseLock) {
            this.state = STOPPING;
            this.pauseLock.notify();
        }
    }

    public void pause() {
        synchronized (this.pauseLock) {
            // Only a running loop can be paused, so pausing before run or after stop changes
            // nothing.
            if (this.state == RUNNING) {
                this.state = PAUSED;
            }

        }
    }

    private void postProgress(long positionInMs) {
        synchronized (this.positionLock) {
            this.position = positionInMs;
        }

        if (positionInMs == 0L) {
            Log.d(this.logTag, "duration  == 0");
        }

        // Fraction of the total: position 2500 of a 10000 duration gives 0.25.
        float progress = (float) positionInMs * 1.0F / (float) this.totalDuration;
        Message message = this.handler.obtainMessage(this.type);
        Bundle data = new Bundle();
        data.putFloat("rate", progress);
        data.putLong("duration", positionInMs);
        message.setData(data);
        this.handler.sendMessage(message);
    }
}
