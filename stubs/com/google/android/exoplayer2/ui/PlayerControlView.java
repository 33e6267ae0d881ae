/*
 * Part of a stand-in for ExoPlayer 2 (com.google.android.exoplayer:exoplayer-ui 2.9), which no
 * registry here serves. A plain bar: a play/pause button, a seek bar over the current window and
 * the position / length text, refreshed twice a second while shown.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;

public class PlayerControlView extends LinearLayout {
    /**
     * This stub never calls it, having no show, hide or timeout; ExoPlayer's view calls it from
     * show() and hide(), including its hide after the timeout.
     */
    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }

    private final Button playPause;
    private final SeekBar seekBar;
    private final TextView time;
    private final Runnable update = this::update;
    private Player player;
    private PlaybackPreparer preparer;

    public PlayerControlView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0x99000000);
        playPause = new Button(context);
        playPause.setOnClickListener(v -> togglePlay());
        seekBar = new SeekBar(context);
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                long duration = player == null ? C.TIME_UNSET : player.getDuration();
                // Seeks on every progress step while the user drags, whereas ExoPlayer's bar seeks
                // only when the drag ends.
                if (fromUser && duration > 0) {
                    player.seekTo(player.getCurrentWindowIndex(), duration * progress / 1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        time = new TextView(context);
        time.setTextColor(Color.WHITE);
        addView(playPause);
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(time);
    }

    void setPlayer(Player player) {
        this.player = player;
        update();
    }

    void setPlaybackPreparer(PlaybackPreparer preparer) {
        this.preparer = preparer;
    }

    /** Play on an idle player asks the preparer first, and on an ended one starts the window over. */
    void togglePlay() {
        if (player == null) {
            return;
        }
        if (player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) {
            player.setPlayWhenReady(false);
        } else {
            if (player.getPlaybackState() == Player.STATE_IDLE && preparer != null) {
                preparer.preparePlayback();
            } else if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekTo(player.getCurrentWindowIndex(), 0);
            }
            player.setPlayWhenReady(true);
        }
        update();
    }

    private void update() {
        removeCallbacks(update);
        boolean playing = player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY;
        playPause.setText(playing ? "Pause" : "Play");
        long duration = player == null ? C.TIME_UNSET : player.getDuration();
        long position = player == null ? 0 : player.getContentPosition();
        seekBar.setProgress(duration > 0 ? (int) (position * 1000 / duration) : 0);
        time.setText(DateUtils.formatElapsedTime(position / 1000) + " / "
                + DateUtils.formatElapsedTime(Math.max(0, duration) / 1000));
        if (player != null && getVisibility() == VISIBLE) {
            postDelayed(update, 500);
        }
    }
}
