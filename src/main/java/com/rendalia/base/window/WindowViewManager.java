/*
 * Attaches arbitrary views to the screen as system overlay windows and removes them again, keeping
 * the layout params of each successfully added view in a map. Both add methods set the window
 * type, flags, transparency and position themselves and differ only in gravity: top or centre.
 * addView uses centred full-screen defaults. removeView detaches the view and drops its map entry.
 */
package com.rendalia.base.window;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.rendalia.base.BaseApplication;

public class WindowViewManager {

    private WindowManager windowManager;
    private ArrayMap<View, WindowManager.LayoutParams> viewParams;

    private static class SingletonHolder {
        private static WindowViewManager instance = new WindowViewManager();
    }

    private WindowViewManager() {
        viewParams = new ArrayMap<>();
        windowManager = (WindowManager) BaseApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
    }

    public static WindowViewManager getInstance() {
        return SingletonHolder.instance;
    }

    public void addView(View view) {
        addViewCentered(view, null);
    }

    /**
     * 在屏幕上方添加view
     */
    public void addViewAtTop(View view, WindowManager.LayoutParams params) {
        // Without params the view fills the screen. Given params keep their size and other fields,
        // but type, flags, format, gravity, dimAmount, x and y are overwritten on the caller's own
        // object.
        if (null == params) {
            params = new WindowManager.LayoutParams();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
        }

        // The overlay type depends on the API level: TYPE_APPLICATION_OVERLAY from O,
        // TYPE_SYSTEM_ALERT from KitKat, otherwise TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // 通过WindowManager.LayoutParams设置Window可以被触摸，不需要获取焦点
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 设置悬浮窗背景透明
        params.format = PixelFormat.TRANSPARENT;
        params.gravity = Gravity.TOP;
        params.dimAmount = 0F;
        // 设置坐标，相对于gravity的左上角坐标
        params.x = 0;
        params.y = 0;

        try {
            windowManager.addView(view, params);
            // The entry is recorded only after addView succeeds. Adding a view that is already
            // attached throws, is logged, and keeps the earlier entry.
            viewParams.put(view, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在屏幕中间添加view
     */
    public void addViewCentered(View view, WindowManager.LayoutParams params) {
        // With the default full-screen size, top and centre gravity place the view the same way;
        // gravity matters only when the caller's params are smaller. Unlike addViewAtTop, this
        // method leaves dimAmount as given.
        if (null == params) {
            params = new WindowManager.LayoutParams();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // 通过WindowManager.LayoutParams设置Window可以被触摸，不需要获取焦点
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 设置悬浮窗背景透明
        params.format = PixelFormat.TRANSPARENT;
        params.gravity = Gravity.CENTER;
        // 设置坐标，相对于gravity的左上角坐标
        params.x = 0;
        params.y = 0;

        try {
            windowManager.addView(view, params);
            viewParams.put(view, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeView(View view) {
        if (windowManager == null || view == null) {
            return;
        }

        try {
            // removeView throws for a view that was never added. The error is logged, and the map
            // entry is removed below regardless.
            windowManager.removeView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }

        viewParams.remove(view);
    }
}
