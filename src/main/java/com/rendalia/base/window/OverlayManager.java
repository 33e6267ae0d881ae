/*
 * Keeps at most one FloatingCapturePermissionView on screen as a system overlay window. show
 * builds fresh layout params and adds the view, creating it only when none is held. dismiss
 * removes the view and drops the reference, so the next show creates a new view with new texts.
 * setVisible toggles the view without detaching it. The window manager comes from the application
 * context when the singleton is first used.
 */
package com.rendalia.base.window;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.rendalia.base.BaseApplication;
import com.rendalia.base.widget.FloatingCapturePermissionView;

/**
 * 悬浮层管理
 */
public class OverlayManager {

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private FloatingCapturePermissionView overlayView;

    private static class SingletonHolder {
        private static OverlayManager instance = new OverlayManager();
    }

    private OverlayManager() {
        windowManager = (WindowManager) BaseApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
    }

    public static OverlayManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 展示悬浮层
     */
    public void show(int titleResId, int contentResId) {
        // New params on every call, but the title and content only apply when the view is created;
        // an existing overlayView is reused as is.
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Apps on Android O and later must use TYPE_APPLICATION_OVERLAY. Older releases use
        // TYPE_SYSTEM_ALERT, or TYPE_PHONE before KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // 全屏显示，窗口外的触摸事件交给后面的窗口处理
        layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // 设置悬浮窗背景透明
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.gravity = Gravity.CENTER;
        // FLAG_DIM_BEHIND is set, but with an amount of 0 nothing behind is darkened.
        layoutParams.dimAmount = 0F;
        // 设置坐标，相对于gravity的左上角坐标
        layoutParams.x = 0;
        layoutParams.y = 0;
        if (overlayView == null) {
            overlayView = new FloatingCapturePermissionView(BaseApplication.getInstance(), titleResId, contentResId);
        }

        // Adding a view that is already attached, or adding without overlay permission, throws and
        // is only logged. overlayView stays set in that case.
        try {
            windowManager.addView(overlayView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismiss() {
        if (windowManager == null || overlayView == null) {
            return;
        }

        // overlayView is cleared only when removeView succeeds, so a failed removal keeps the
        // reference.
        try {
            windowManager.removeView(overlayView);
            overlayView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setVisible(boolean visible) {
        if (overlayView != null) {
            // GONE hides the view, but its window stays attached.
            overlayView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
