/*
 * Manages the recorder's floating overlay windows: a ball menu, a cancel bar, a home widget with
 * icon and time, a full-screen drawing layer, a shadow layer and a countdown. Each add method
 * builds fresh LayoutParams, picks the overlay window type for the SDK level, and adds its view
 * only when the field is null. Each remove method detaches the view, swallows errors and nulls the
 * field. addFloatWidget and removeFloatWidget handle four of these windows together. scheduleHide
 * runs a delayed collapse on a main-thread handler, and getRecordListener turns recording progress
 * into the widget's icon and time.
 */
package com.rendalia.screenrecorder.floatball;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.rendalia.base.BaseApplication;
import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.util.Logger;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.RecordEvents;
import com.rendalia.screenrecorder.widget.CancelBarView;
import com.rendalia.screenrecorder.widget.CountDownView;
import com.rendalia.screenrecorder.widget.FloatMenuView;
import com.rendalia.screenrecorder.widget.PaintFloatingView;
import com.rendalia.screenrecorder.widget.ScreenMenuHomeView;
import com.rendalia.screenrecorder.widget.ScreenMenuViewGroup;
import com.rendalia.screenrecorder.widget.ShadowLayout;

public class FloatBallManager {

    private String TAG = "ScreenRecorderFloatingBallManager";

    private FloatMenuView ballView;//大圆球
    private WindowManager.LayoutParams ballLayoutParams = null;
    private PaintFloatingView fullScreenView;//全屏手绘
    private WindowManager.LayoutParams screenLayoutParams = null;
    private CancelBarView tipView;//取消按钮
    private WindowManager.LayoutParams menuLayoutParams = null;
    private ScreenMenuHomeView widgetView;//小图标与时间显示
    private WindowManager.LayoutParams widgetLayoutParams = null;
    private ShadowLayout sdcardView;//全屏灰色的布局
    private WindowManager.LayoutParams sdcardLayoutParams = null;
    private CountDownView countDownView;//倒计时
    private WindowManager.LayoutParams countDownLayoutParams = null;

    private WindowManager windowManager;
    /**
     * Bound to the main looper, so scheduled hides and the delayed menu collapse run on the UI
     * thread whichever thread schedules them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the runnable from the latest scheduleHide call, so cancelHide can remove no
     * earlier one.
     */
    private Runnable hideRunnable;
    /**
     * Gates showWidgetIfAllowed and addFloatWidget; removeFloatWidget resets it to false.
     */
    private boolean paused = false;
    private RecordEvents.RecordEventListener recordListener;

    /**
     * When true, addFloatWidget returns without adding anything. It does not remove overlays that
     * are already showing.
     */
    private boolean keepHidden = false;

    private FloatBallManager() {
        windowManager = (WindowManager) BaseApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * The holder class is initialised on the first getInstance call, so the single instance is
     * created then. The JVM's class-initialisation locking keeps it to one even when first calls
     * race.
     */
    private static class SingletonHolder {
        private static FloatBallManager instance = new FloatBallManager();
    }

    public static FloatBallManager getInstance() {
        return FloatBallManager.SingletonHolder.instance;
    }

    /**
     * Gravity END | CENTER_VERTICAL with zero offsets places the ball at the vertical middle of
     * the end edge.
     */
    public synchronized void addBallView() {
        ballLayoutParams = new WindowManager.LayoutParams();
        //设置大小
        ballLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        ballLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        //设置window type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ballLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ballLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            ballLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        /**
         * 设置Window flag
         * FLAG_NOT_FOCUSABLE：悬浮窗口不获取焦点，不接收按键事件
         * FLAG_NOT_TOUCH_MODAL：此模式下才可以向悬浮窗外的view传递事件
         */
        ballLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        ballLayoutParams.format = PixelFormat.TRANSLUCENT;

        ballLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        ballLayoutParams.x = 0;
        ballLayoutParams.y = 0;

        // ballLayoutParams is rebuilt above on every call, but an existing ball is left with the
        // params it was added with.
        if (ballView == null) {
            ballView = new FloatMenuView(BaseApplication.getInstance());
            try {
                // addView can throw, for example without overlay permission. The error is only
                // printed and ballView stays set, so later addBallView calls do not retry until
                // removeBallView clears it.
                windowManager.addView(ballView, ballLayoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void removeBallView() {
        if (windowManager != null && ballView != null) {
            try {
                // cancelMenuAnimations sits inside the try. If it throws, removeView is skipped, but the
                // field is still cleared below.
                ballView.cancelMenuAnimations();
                windowManager.removeView(ballView);
            } catch (Exception e) {
            }
            ballView = null;
        }
    }

    public FloatMenuView getBallView() {
        if (ballView != null) {
            return ballView;
        }
        return null;
    }

    /**
     * Toggles only the ball and the home widget. The cancel bar, shadow, drawing layer and
     * countdown keep their state, and hidden windows stay attached.
     */
    public void setFloatVisible(boolean show) {
        if (ballView != null) {
            ballView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (widgetView != null) {
            widgetView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Errors such as the ball not being attached are ignored, so a failed update leaves the old
     * layout.
     */
    public void updateBallLayout(WindowManager.LayoutParams params) {
        if (ballView != null) {
            try {
                windowManager.updateViewLayout(ballView, params);
            } catch (Exception e) {
            }
        }
    }

    public WindowManager.LayoutParams getBallLayoutParams() {
        if (ballLayoutParams != null) {
            return ballLayoutParams;
        }
        return null;
    }

    /**
     * These params belong to the cancel bar held in tipView.
     */
    public WindowManager.LayoutParams getMenuLayoutParams() {
        if (menuLayoutParams != null) {
            return menuLayoutParams;
        }
        return null;
    }

    /**
     * The sdcard shadow view's params. hideView passes them to hideSdcardView.
     */
    public WindowManager.LayoutParams getSdcardLayoutParams() {
        if (sdcardLayoutParams != null) {
            return sdcardLayoutParams;
        }
        return null;
    }

    public synchronized void addMenuView() {
        menuLayoutParams = new WindowManager.LayoutParams();
        menuLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        menuLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            menuLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            menuLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            menuLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // On top of the usual flags, LAYOUT_IN_SCREEN and LAYOUT_INSET_DECOR lay the window out
        // against the whole screen. BOTTOM | CENTER_HORIZONTAL then places the bar at the bottom
        // centre.
        menuLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;

        menuLayoutParams.format = PixelFormat.TRANSLUCENT;

        menuLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        menuLayoutParams.x = 0;
        menuLayoutParams.y = 0;

        if (tipView == null) {
            tipView = new CancelBarView(BaseApplication.getInstance());
            try {
                windowManager.addView(tipView, menuLayoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void removeMenuView() {
        if (windowManager != null && tipView != null) {
            try {
                tipView.cancelAnimations();
                windowManager.removeView(tipView);
            } catch (Exception e) {
            }
            tipView = null;
        }
    }

    public void updateMenuLayout(WindowManager.LayoutParams params) {
        if (tipView != null) {
            try {
                windowManager.updateViewLayout(tipView, params);
            } catch (Exception e) {
            }
        }
    }

    public void showTip() {
        // No cancel bar while recording. It is also skipped while tipView.getAnimationState()
        // returns true.
        if (ScreenRecordManager.getInstance().isRecording()) return;
        if (tipView != null) {
            if (!tipView.getAnimationState()) {
                tipView.show();
            }
        }
    }

    public void hideTip() {
        if (tipView != null) {
            tipView.hide();
        }
    }

    //添加全屏布局
    public synchronized void addFullScreenView() {
        // Covers the whole screen. addFloatWidget and removeFloatWidget leave this layer alone, so
        // it needs its own add and remove calls.
        screenLayoutParams = new WindowManager.LayoutParams();
        //设置大小
        screenLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        screenLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        //设置window type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            screenLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            screenLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            screenLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        /**
         * 设置Window flag
         * FLAG_NOT_FOCUSABLE：悬浮窗口不获取焦点，不接收按键事件
         * FLAG_NOT_TOUCH_MODAL：此模式下才可以向悬浮窗外的view传递事件
         */
        screenLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        screenLayoutParams.format = PixelFormat.TRANSLUCENT;

        screenLayoutParams.gravity = Gravity.CENTER;
        screenLayoutParams.x = 0;
        screenLayoutParams.y = 0;

        if (fullScreenView == null) {
            fullScreenView = new PaintFloatingView(BaseApplication.getInstance());
            try {
                windowManager.addView(fullScreenView, screenLayoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void removeFullScreenView() {
        if (windowManager != null && fullScreenView != null) {
            try {
                windowManager.removeView(fullScreenView);
            } catch (Exception e) {
            }
            fullScreenView = null;
        }
    }

    public synchronized void addSdcardView() {
        // Starts at WRAP_CONTENT; showSdcardView widens the window to full screen and
        // hideSdcardView shrinks it back.
        sdcardLayoutParams = new WindowManager.LayoutParams();
        sdcardLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        sdcardLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sdcardLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            sdcardLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            sdcardLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        sdcardLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        sdcardLayoutParams.format = PixelFormat.TRANSLUCENT;

        sdcardLayoutParams.gravity = Gravity.CENTER;
        sdcardLayoutParams.x = 0;
        sdcardLayoutParams.y = 0;

        if (sdcardView == null) {
            sdcardView = new ShadowLayout(BaseApplication.getInstance());
            try {
                windowManager.addView(sdcardView, sdcardLayoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void removeSdcardView() {
        if (windowManager != null && sdcardView != null) {
            try {
                windowManager.removeView(sdcardView);
            } catch (Exception e) {
            }
            sdcardView = null;
        }
    }

    /**
     * Overwrites the caller's params with MATCH_PARENT before applying them. showShadow runs even
     * if the layout update fails.
     */
    public void showSdcardView(WindowManager.LayoutParams params) {
        if (sdcardView != null) {
            try {
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                windowManager.updateViewLayout(sdcardView, params);
            } catch (Exception e) {
            }
            sdcardView.showShadow();
        }
    }

    /**
     * Does nothing unless the shadow is showing. Otherwise it writes WRAP_CONTENT back into the
     * caller's params and hides the shadow.
     */
    public void hideSdcardView(WindowManager.LayoutParams params) {
        if (sdcardView != null && sdcardView.isShadowShowing()) {
            try {
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                windowManager.updateViewLayout(sdcardView, params);
            } catch (Exception e) {
            }
            sdcardView.hideShadow();
        }
    }

    public synchronized void addCountDownView() {
        countDownLayoutParams = new WindowManager.LayoutParams();
        countDownLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        countDownLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            countDownLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            countDownLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            countDownLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        countDownLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        countDownLayoutParams.format = PixelFormat.TRANSLUCENT;

        countDownLayoutParams.gravity = Gravity.CENTER;
        countDownLayoutParams.x = 0;
        countDownLayoutParams.y = 0;

        if (countDownView == null) {
            countDownView = new CountDownView(BaseApplication.getInstance());
            try {
                // The counting-down flag is set before addView. If addView throws, the flag stays
                // true until removeCountDownView runs.
                ScreenRecordManager.getInstance().setCountingDown(true);
                windowManager.addView(countDownView, countDownLayoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null until addCountDownView runs and again after removeCountDownView.
     */
    public CountDownView getCountDownView() {
        if (countDownView != null) {
            return countDownView;
        }
        return null;
    }

    public void removeCountDownView() {
        if (windowManager != null && countDownView != null) {
            try {
                windowManager.removeView(countDownView);
            } catch (Exception e) {
            }
            countDownView = null;
        }
        // Cleared even when no countdown view exists, so calling removeCountDownView always resets
        // the countdown state.
        ScreenRecordManager.getInstance().setCountingDown(false);
    }

    /**
     * Prefers the params currently attached to the widget window, which include any applied
     * through updateWidgetLayout. Otherwise it falls back to the last params built by addWidget.
     * Returns null when the widget exists but has no params.
     */
    public WindowManager.LayoutParams getWidgetParams() {
        if (widgetView != null) {
            if (widgetView.getLayoutParams() != null) {
                return (WindowManager.LayoutParams) widgetView.getLayoutParams();
            }
            return null;
        }
        if (widgetLayoutParams != null) {
            return widgetLayoutParams;
        }
        return null;
    }

    public void updateWidgetLayout(WindowManager.LayoutParams params) {
        if (widgetView != null) {
            try {
                windowManager.updateViewLayout(widgetView, params);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Callable from any thread because the change is posted to the main handler. If the widget has
     * been removed by the time it runs, the update does nothing.
     */
    public void setMenuIcon(final int icId, final String text) {
        BaseApplication.getInstance().getMainHandler().post(() -> updateMenuIcon(icId, text));
    }

    private void updateMenuIcon(int icId, String text) {
        if (widgetView == null) {
            return;
        }
        widgetView.getMenuView().setImageResource(icId);
        widgetView.getMenuText().setText(text);
    }

    public void cancelHide() {
        if (hideRunnable != null && handler != null) {
            handler.removeCallbacks(hideRunnable);
        }
    }

    /**
     * delayTime is in milliseconds. Each call replaces hideRunnable without cancelling the
     * previous one, so an earlier pending hide still runs and only the newest can be cancelled.
     */
    public void scheduleHide(final boolean scaled, int delayTime) {
        hideRunnable = () -> hideView(scaled);
        handler.postDelayed(hideRunnable, delayTime);
    }

    /**
     * With scaled false nothing happens. Otherwise it hides the shadow, and if the ball's menu is
     * open it collapses the ball and hides the other menu 300 ms later. Finally it scales the
     * widget to 0.6.
     */
    private void hideView(boolean scaled) {
        if (scaled) {
            // The params are non-null whenever sdcardView is, because addSdcardView sets both. If
            // the view is absent, hideSdcardView returns before touching the params.
            hideSdcardView(getSdcardLayoutParams());

            if (isOtherMenuShowing()) {
                collapseBall();
                handler.postDelayed(() -> collapseMenu(), 300);
            }
            if (widgetView != null) {
                widgetView.animateScale(0.6f);
            }
        }
    }

    private void collapseMenu() {
        setOtherMenuVisibility(View.GONE);
    }

    /**
     * Acts on the ball's other menu only, and does nothing without a ball.
     */
    public void setOtherMenuVisibility(int visibility) {
        if (ballView != null) {
            ballView.getOtherMenu().setVisibility(visibility);
        }
    }

    public void collapseBall() {
        if (ballView != null) {
            ballView.hide();
        }
    }

    /**
     * Reports false when no ball exists, so hideView skips the collapse.
     */
    public boolean isOtherMenuShowing() {
        if (ballView != null) {
            return ballView.isShowing();
        }
        return false;
    }

    public void setMenuPosition(ScreenMenuViewGroup.MenuPosition position) {
        if (ballView != null) {
            ballView.setFloatingPosition(position);
        }
    }

    /**
     * Uses the same end-edge, centre-vertical gravity as the ball, and the same rule of rebuilding
     * params while keeping an existing view.
     */
    public synchronized void addWidget() {
        widgetLayoutParams = new WindowManager.LayoutParams();
        //设置大小
        widgetLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        widgetLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        //设置window type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            widgetLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            widgetLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            widgetLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        /**
         * 设置Window flag
         * FLAG_NOT_FOCUSABLE：悬浮窗口不获取焦点，不接收按键事件
         * FLAG_NOT_TOUCH_MODAL：此模式下才可以向悬浮窗外的view传递事件
         */
        widgetLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        widgetLayoutParams.format = PixelFormat.TRANSLUCENT;

        widgetLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        widgetLayoutParams.x = 0;
        widgetLayoutParams.y = 0;

        if (widgetView == null) {
            widgetView = new ScreenMenuHomeView(BaseApplication.getInstance());
            try {
                windowManager.addView(widgetView, widgetLayoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void removeWidget() {
        if (windowManager != null && widgetView != null) {
            try {
                windowManager.removeView(widgetView);
            } catch (Exception e) {
            }
            widgetView = null;
        }
    }

    /**
     * isHomePage becomes trackDisplay, so only home-page shows send the analytics event.
     */
    public void showWidgetIfAllowed(boolean isHomePage) {
        if (!paused) {
            addFloatWidget(isHomePage, false);
        }
    }

    /**
     * 添加悬浮窗
     *
     * @param trackDisplay  是否统计展示
     * @param forceShowBall 是否强制设为录制状态
     */
    public void addFloatWidget(boolean trackDisplay, boolean forceShowBall) {
        Logger.logInfo(TAG, "addFloatWidget---> begin");
        if (keepHidden) {
            return;
        }
        if (!paused) {
            if (trackDisplay) {
                Analytics.trackFloat("FloatBallShow");
            }
            // Shadow, cancel bar, widget, then ball. Each add skips a view that already exists, so
            // a repeated call only rebuilds params and may log analytics again.
            FloatBallManager.getInstance().addSdcardView();
            FloatBallManager.getInstance().addMenuView();
            FloatBallManager.getInstance().addWidget();
            FloatBallManager.getInstance().addBallView();
            // The ball enters recording state when a recording is running or the caller forces it.
            if (ScreenRecordManager.getInstance().isRecording() || forceShowBall) {
                FloatMenuView ballView = FloatBallManager.getInstance().getBallView();
                if (ballView != null) {
                    ballView.startRecording(true);
                }
            }
        }
        Logger.logInfo(TAG, "addFloatWidget---> end");
    }

    /**
     * Removes only the four overlays addFloatWidget adds; the drawing layer and countdown stay.
     */
    public void removeFloatWidget() {
        paused = false;
        FloatBallManager.getInstance().removeSdcardView();
        FloatBallManager.getInstance().removeMenuView();
        FloatBallManager.getInstance().removeWidget();
        FloatBallManager.getInstance().removeBallView();
    }

    public void setKeepHidden(boolean keepHidden) {
        this.keepHidden = keepHidden;
    }

    /**
     * Created on the first call and returned on every later call, so all callers share one
     * listener and its flag.
     */
    public RecordEvents.RecordEventListener getRecordListener() {
        if (recordListener != null) return recordListener;
        recordListener = new RecordEvents.RecordEventListener() {

            // Never reset, and the listener is cached, so only the first onStarted in the process
            // shows the zero time straight away.
            private boolean onlySetTextFirst = true;

            @Override
            public void onStarted() {
                if (onlySetTextFirst) {
                    onlySetTextFirst = false;
                    onProgress(0L);
                }
            }

            @Override
            public void onProgress(long seconds) {
                //更新icon文字，时间
                BaseApplication.getInstance().getMainHandler().post(() -> updateMenuIcon(seconds));
            }

            private void updateMenuIcon(long seconds) {
                setMenuIcon(R.drawable.recording_time_icon, DateUtils.formatElapsedTime(seconds));
            }

            @Override
            public void onStopped(Throwable error, String filePath) {
                // The listener removes itself to stop further updates. A later getRecordListener
                // still returns this same object, so it can be added again.
                ScreenRecordManager.getInstance().removeListener(this);//移除，防止后续继续更新
                //更新icon
                BaseApplication.getInstance().getMainHandler().post(() -> updateMenuIcon());
            }

            private void updateMenuIcon() {
                // Restores the home icon with empty text.
                setMenuIcon(R.drawable.screen_menu_home, "");
            }
        };

        return recordListener;
    }
}
