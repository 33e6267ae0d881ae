/*
 * Shows one image in a system overlay window across the top of the screen, and later removes it
 * with an animation. A single instance holds the WindowManager and the current preview view.
 * showImage reuses or creates the view and adds it. dismiss animates the view out, removes it and
 * clears the field. setVisible toggles whatever view is current.
 */
package com.rendalia.screenrecorder.floatball;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.rendalia.base.BaseApplication;
import com.rendalia.base.callback.Callback;
import com.rendalia.screenrecorder.widget.FloatingCaptureView;

/**
 * 在悬浮窗中显示图片预览
 */

public class FloatingPreview {

    /**
     * The holder class defers building the singleton until getInstance is first called, and class
     * initialization guarantees it is built once.
     */
    private static class FloatingPreviewHolder {
        private static FloatingPreview instance = new FloatingPreview();
    }

    public static FloatingPreview getInstance() {
        return FloatingPreviewHolder.instance;
    }

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private FloatingCaptureView previewView;

    /**
     * Uses the application context, so the window manager is not tied to any activity.
     */
    private FloatingPreview() {
        windowManager = (WindowManager) BaseApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
    }

    public void showImage(String imagePath) {
        layoutParams = new WindowManager.LayoutParams();

        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // From Android O on, overlay windows need TYPE_APPLICATION_OVERLAY; older releases use the
        // system alert or phone types.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= 19) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // FLAG_NOT_TOUCH_MODAL lets touches outside the preview reach the windows behind it.
        layoutParams.flags =
                WindowManager.LayoutParams.FLAG_DIM_BEHIND
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.gravity = Gravity.TOP;

        layoutParams.dimAmount = 0.0f; // 设置背景不变暗淡
        layoutParams.x = 0;
        layoutParams.y = 0;

        if (previewView == null) {
            previewView = new FloatingCaptureView(BaseApplication.getInstance());
        }

        previewView.setImagePath(imagePath);
        try {
            // Failures such as a missing overlay permission are only logged, and the preview then
            // simply does not appear.
            windowManager.addView(previewView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 以动画隐藏并移除预览视图
     */
    public void dismiss(final Callback callback) {
        // With nothing shown, the callback fires at once with null, so callers can chain work
        // without checking state first.
        if (windowManager == null || previewView == null) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        try {
            previewView.hideWithAnimation(new Callback() {
                @Override
                public void onResult(Object result) {
                    // Removal waits for the hide animation to finish. Clearing the field turns
                    // setVisible into a no-op and makes the next showImage build a new view.
                    windowManager.removeView(previewView);
                    previewView = null;
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }

                @Override
                public void onError(Object error) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls back once the preview on screen, if any, has gone; at once when none is shown.
     */
    public void dismissThen(Callback callback) {
        dismiss(callback);
    }

    public void setVisible(boolean visible) {
        if (previewView != null) {
            previewView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
