/*
 * Part of a stand-in for ExoPlayer 2 (com.google.android.exoplayer:exoplayer-ui 2.9), which no
 * registry here serves. A FrameLayout holding the video's TextureView, an overlay frame for the
 * app's own views and a PlayerControlView at the bottom. A tap shows or hides the controller, which
 * hides itself after five seconds of playing; media keys play and pause.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;

/**
 * Stacks a TextureView, an overlay frame and a bottom-aligned controller. The texture's surface
 * reaches the player from whichever of setPlayer or the surface callback runs last. Every
 * visibility change cancels and restarts the five-second hide timer, which is only posted while
 * playWhenReady is set.
 */
public class PlayerView extends FrameLayout {
    private static final long HIDE_AFTER_MS = 5000;

    private final FrameLayout overlay;
    private final PlayerControlView controller;
    private final Runnable hide = () -> setControllerVisible(false);
    private Player player;
    private Surface surface;
    private PlayerControlView.VisibilityListener visibilityListener;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                surface = new Surface(texture);
                if (player != null) {
                    player.setVideoSurface(surface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                surface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overlay = new FrameLayout(context);
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controller = new PlayerControlView(context);
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setPlayer(Player player) {
        this.player = player;
        controller.setPlayer(player);
        if (player != null && surface != null) {
            player.setVideoSurface(surface);
        }
        setControllerVisible(true);
    }

    public void setPlaybackPreparer(PlaybackPreparer preparer) {
        controller.setPlaybackPreparer(preparer);
    }

    public void setControllerVisibilityListener(PlayerControlView.VisibilityListener listener) {
        visibilityListener = listener;
    }

    /** Only a GL surface view needs to follow the activity; the TextureView here keeps its surface. */
    public void onResume() {
    }

    public void onPause() {
    }

    public FrameLayout getOverlayFrameLayout() {
        return overlay;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            setControllerVisible(controller.getVisibility() != VISIBLE);
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Only the three play and pause keys are handled here. ExoPlayer's own view also passes
        // fast forward, rewind, next and previous keys to its controller, while here they fall
        // through to the FrameLayout.
        if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_MEDIA_PLAY
                || code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && player != null
                    && (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || (code == KeyEvent.KEYCODE_MEDIA_PLAY) != player.getPlayWhenReady())) {
                controller.togglePlay();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void setControllerVisible(boolean visible) {
        removeCallbacks(hide);
        controller.setVisibility(visible ? VISIBLE : GONE);
        controller.setPlayer(player);
        if (visible && player != null && player.getPlayWhenReady()) {
            postDelayed(hide, HIDE_AFTER_MS);
        }
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChange(controller.getVisibility());
        }
    }
}
