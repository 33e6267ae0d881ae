/*
 * Implements the draggable floating ball of the screen recorder and turns its touch events into
 * window-position updates sent through FloatBallManager. A press cancels the pending auto-hide,
 * dragging moves the shared widget layout params, and letting go snaps the ball to one side edge.
 * A short tap opens the docked menu through moveToEdge, which posts adjustPositionToScreen to
 * clamp the vertical position. While the ball is dragged, checkCenterZone watches a rectangle
 * above the bottom centre of the screen; releasing inside it closes the ball. Dragging there is
 * ignored while recording or counting down.
 */
package com.rendalia.screenrecorder.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.util.DensityUtil;
import com.rendalia.base.util.DeviceUtils;
import com.rendalia.base.util.Logger;
import com.rendalia.base.util.TemplatePrefs;
import com.rendalia.screenrecorder.App;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.floatball.FloatBallManager;
import com.rendalia.screenrecorder.floatball.ScreenRecordManager;

/**
 * Description：悬浮窗小球控件
 */
public class ScreenMenuHomeView extends FrameLayout {
    /**
     * Presses that come sooner than this many milliseconds after the previous press are not
     * treated as drags.
     */
    public static long clickIntervalMillis = 800;
    private Context context;
    /**
     * Both objects come from FloatBallManager and are changed in place here, then handed back to
     * it to apply, so its other users see the same x and y.
     */
    private WindowManager.LayoutParams floatParams, sdcardParams;
    private WindowManager.LayoutParams dockParams;
    private int screenHeight, screenWidth;
    private int bottomMargin, menuSize, centerLeft, centerRight, centerTop, centerBottom;
    private FrameLayout.LayoutParams menuLayoutParams;
    private ImageView menuHomeIcon;
    private TextView recordingTimeText;
    private Vibrator vibrator;
    private RelativeLayout menuHomeLayout;
    /**
     * touchOffsetX holds the negated raw X, so a finger moving left gives a positive delta and
     * increases floatParams.x.
     */
    private float touchOffsetX = 0, touchOffsetY = 0;
    private float downRawX;
    private long lastTouchTime, lastUpTime;//上次触摸（按下）时间
    private int rawTouchX = 0, rawTouchY = 0;
    private boolean inCloseZone = false;
    private int touchSlop = 0;
    /**
     * 0 until the ball snaps into the close zone, then 1, so the snap and vibration happen once
     * per entry.
     */
    private int centerStage = 0;
    /**
     * Zero in both means nothing is saved, and restoring needs both to be non-zero.
     */
    private int savedX, savedY;//移入停止区域前悬浮窗的位置

    public ScreenMenuHomeView(Context context) {
        this(context, null);
    }

    public ScreenMenuHomeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScreenMenuHomeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    /**
     * 初始化控件
     */
    public void initView() {
        touchSlop = DensityUtil.dp2px(context, 10);
        floatParams = FloatBallManager.getInstance().getWidgetParams();
        sdcardParams = FloatBallManager.getInstance().getSdcardLayoutParams();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.menu_home_view_layout, this, true);
        menuHomeLayout = view.findViewById(R.id.menu_home_layout);
        menuHomeIcon = view.findViewById(R.id.screen_menu_home_iv);
        recordingTimeText = view.findViewById(R.id.recording_time_tv);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        menuLayoutParams = (FrameLayout.LayoutParams) menuHomeLayout.getLayoutParams();
        screenHeight = DeviceUtils.getScreenHeight(context);
        screenWidth = DeviceUtils.getScreenWidth(context);
        menuSize = DensityUtil.dp2px(context, 120);
        bottomMargin = DensityUtil.dp2px(context, 112);
        // Close zone is menuSize square, centred horizontally and ending bottomMargin above the
        // bottom; e.g. width 1080, height 2340, menuSize 360, bottomMargin 336 gives x 360..720
        // and y 1644..2004.
        centerLeft = screenWidth / 2 - menuSize / 2;
        centerTop = screenHeight - bottomMargin - menuSize;
        centerRight = screenWidth / 2 + menuSize / 2;
        centerBottom = screenHeight - bottomMargin;
        centerStage = 0;
        // The ball hides itself 2 seconds after creation unless a press cancels it.
        FloatBallManager.getInstance().scheduleHide(true, 2000);
    }

    /**
     * True only for a press that passed the click-interval check, which makes ACTION_UP do
     * anything beyond snapping.
     */
    private boolean isDragging = false;


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                long curTime = System.currentTimeMillis();
                Logger.logError("ScreenMenuHomeView", "home ACTION_DOWN");
                // A second press within clickIntervalMillis blocks the main click and leaves the
                // offsets untouched, so the following ACTION_UP only snaps the ball to an edge.
                if (curTime - lastTouchTime < clickIntervalMillis) {
                    FloatMenuView.canClickMain = false;
                    isDragging = false;
                    lastTouchTime = curTime;
                    Logger.logError("ScreenMenuHomeView", "curTime-mLastTime<800");
                    break;
                } else {
                    FloatMenuView.canClickMain = true;
                }
                lastTouchTime = curTime;
                isDragging = true;
                touchOffsetX = -event.getRawX();
                touchOffsetY = event.getRawY();
                downRawX = event.getRawX();

                //取消隐藏任务
                FloatBallManager.getInstance().cancelHide();
                // Scale 1 takes the direct branch of animateScale, resetting scale, alpha and
                // translation without animating.
                animateScale(1f);
                break;
            case MotionEvent.ACTION_MOVE:
                /****** 计算手指的移动距离 *******/
                float rawX = -event.getRawX();
                float rawY = event.getRawY();
                // Delta since the last applied move, not since the press, because the offsets are
                // advanced after each update.
                float tx = rawX - touchOffsetX;
                float ty = rawY - touchOffsetY;
                // Compares squared distance with squared slop to avoid a square root; e.g. slop 30
                // px and a move of (18, 24) gives 900 >= 900, so the tip shows.
                boolean shouldShowTip = Math.pow(tx, 2) + Math.pow(ty, 2) >= Math.pow(touchSlop, 2);
                // While in the close zone the position and offsets are frozen, so the first move
                // after leaving adds all finger travel since entering on top of the restored
                // position.
                if (!inCloseZone) {
                    if (savedX != 0 && savedY != 0) {//此时从停止区域移出，则应该恢复未移入等待区时悬浮窗的位置
                        floatParams.x = savedX;
                        floatParams.y = savedY;
                        savedX = 0;
                        savedY = 0;
                        FloatBallManager.getInstance().updateWidgetLayout(floatParams);
                    }
                    floatParams.x += (int) tx;
                    floatParams.y += (int) ty;
                    FloatBallManager.getInstance().updateWidgetLayout(floatParams);
                    Logger.logError("ScreenMenuHomeView", "ACTION_MOVE lp.x:" + floatParams.x);
                    touchOffsetX = rawX;
                    touchOffsetY = rawY;
                }
                // Unnegated raw coordinates are what the zone rectangle is tested against.
                rawTouchX = (int) event.getRawX();
                rawTouchY = (int) event.getRawY();
                checkCenterZone();
                if (shouldShowTip && !ScreenRecordManager.getInstance().isCountingDown()) {
                    FloatBallManager.getInstance().showTip();
                }
                // Runs on every move event, so the storage info stays hidden for the whole drag.
                FloatBallManager.getInstance().hideSdcardView(sdcardParams);//在拖动小球时清除存储信息
                break;
            case MotionEvent.ACTION_UP:
                float rawX1 = event.getRawX();
                // Release on the right half sets x to 0; otherwise x is the screen width minus the
                // ball width. Snapping happens on every release, including blocked quick presses.
                if (rawX1 > screenWidth / 2) {
                    floatParams.x = 0;
                } else {
                    floatParams.x = screenWidth - getMeasuredWidth();
                }
                Logger.logError("changeStates", "up lp.x：" + floatParams.x);
                FloatBallManager.getInstance().updateWidgetLayout(floatParams);
                FloatBallManager.getInstance().hideTip();
                if (!isDragging) {
                    Logger.logError("ScreenMenuHomeView", "ACTION_UP break");
                    break;
                } else {
                    Logger.logError("ScreenMenuHomeView", "ACTION_UP do");
                    // Dropping the ball on the close zone removes the widget and keeps it hidden;
                    // the app also exits if the stored switch is on.
                    if (inCloseZone) {
                        if (TemplatePrefs.getBoolean("recording_close_switch_states", false)) {
                            App.getInstance().exitApp();
                        }
                        Analytics.trackFloat("FloatBallClose");
                        FloatBallManager.getInstance().setKeepHidden(true);
                        FloatBallManager.getInstance().removeFloatWidget();
                    }
                    lastUpTime = System.currentTimeMillis();
                    // Counts as a tap when the press lasted under 800 ms and the finger moved
                    // under 10 px horizontally; a tap waits 5 s before hiding, any other release
                    // waits 2 s.
                    if (lastUpTime - lastTouchTime < 800 && Math.abs(rawX1 - downRawX) < 10) {
                        Analytics.trackFloat("FloatBallIconCli");
                        if (!ScreenRecordManager.getInstance().isCountingDown()) {//倒计时时，不准出入界面
                            FloatBallManager.getInstance().scheduleHide(true, 5000);
                            moveToEdge();
                        }
                    } else {
                        FloatBallManager.getInstance().scheduleHide(true, 2000);
                    }
                }
                break;
        }
        // Every event is consumed so the ball receives the full down/move/up sequence.
        return true;
    }

    /**
     * Copies the snapped position into the docked-ball params, picks which side the menu opens on
     * from x, shows the storage and other menu items, then schedules a vertical clamp.
     */
    public void moveToEdge() {
        dockParams = FloatBallManager.getInstance().getBallLayoutParams();
        dockParams.x = floatParams.x;
        dockParams.y = floatParams.y;
        // Here x > 0 means the ball snapped to the left half's edge, so the menu uses the
        // LEFT_CENTER position.
        if (dockParams.x > 0) {
            FloatBallManager.getInstance().setMenuPosition(ScreenMenuViewGroup.MenuPosition.LEFT_CENTER);
        } else {
            FloatBallManager.getInstance().setMenuPosition(ScreenMenuViewGroup.MenuPosition.RIGHT_CENTER);
        }
        FloatBallManager.getInstance().updateBallLayout(dockParams);
        FloatBallManager.getInstance().showSdcardView(sdcardParams);//显示剩余存储空间信息
        FloatBallManager.getInstance().setOtherMenuVisibility(VISIBLE);
        // The clamp is posted rather than run inline, so it runs after the current touch handling
        // returns.
        postDelayed(() -> adjustPositionToScreen(), 3);
    }

    /**
     * Keeps params.y within plus or minus half the free height, where free height is screen minus
     * status bar minus the ball view height.
     */
    private void adjustPositionToScreen() {
        FloatBallManager.getInstance().collapseBall();
        int height = DeviceUtils.getScreenHeight(context) - DeviceUtils.getStatusBarHeight(context);
        FloatMenuView menuView = FloatBallManager.getInstance().getBallView();
        WindowManager.LayoutParams params = FloatBallManager.getInstance().getWidgetParams();
        // Without the ball view there is no height to clamp against, so the widget position is
        // left as it is.
        if (menuView == null) {
            return;
        }
        // E.g. height 2000 and view height 400 give a limit of 800: y 950 becomes 800, y -900
        // becomes -800, and y 500 is unchanged.
        if (params.y > 0) {
            int offsetY = (height - menuView.getHeight()) / 2;
            if (params.y > offsetY) {
                int temp = params.y - offsetY;
                params.y -= temp;
            }
        } else {
            int offsetY = (height - menuView.getHeight()) / 2;
            int itemMinMove = -params.y;
            if (itemMinMove > offsetY) {
                int temp = (-params.y) - offsetY;
                params.y += temp;
            }
        }
        FloatBallManager.getInstance().updateWidgetLayout(params);
    }

    /**
     * 检查当前触摸位置是否在停止区域
     */
    public void checkCenterZone() {
        // Strict comparisons, so a touch exactly on the rectangle border counts as outside.
        if (rawTouchX > centerLeft && rawTouchX < centerRight && rawTouchY > centerTop && rawTouchY < centerBottom) {
            //判断是否在录制或者倒计时过程中
            boolean isRecording = ScreenRecordManager.getInstance().isRecording();//是否正在录制
            boolean isCounting = ScreenRecordManager.getInstance().isCountingDown();//是否在倒计时
            // Returns without changing inCloseZone or centerStage, so the ball cannot enter the
            // close zone during recording or countdown.
            if (isRecording || isCounting) {
                return;
            }
            if (centerStage == 0) {
                //保存移入前的参数
                savedX = floatParams.x;
                savedY = floatParams.y;
                // Centres a 50 dp wide ball horizontally and lifts it to a fixed height above the
                // bottom margin, saving the drag position first so leaving the zone can restore
                // it.
                floatParams.x = screenWidth / 2 - DensityUtil.dp2px(context, 50) / 2;
                floatParams.y = screenHeight / 2 - bottomMargin - menuSize / 2 - DensityUtil.dp2px(context, 10);
                FloatBallManager.getInstance().updateWidgetLayout(floatParams);
                centerStage = 1;
                vibrator.vibrate(100);
                inCloseZone = true;
            }
        } else {
            // Any touch outside the rectangle re-arms the snap for the next entry.
            centerStage = 0;
            inCloseZone = false;
        }
    }

    //记录按钮大小和拖动后位置的动画
    public void animateScale(float scale) {
        int width = menuHomeLayout.getWidth();
        // Runs from 1 down or up to the target scale over 200 ms; only targets below 1 actually
        // start the animation.
        ValueAnimator animator = ValueAnimator.ofFloat(1f, scale);
        animator.setInterpolator(new LinearInterpolator());

        animator.setDuration(200);
        animator.addUpdateListener(animation -> updateAnimation(animator, width, animation));
        if (scale < 1.0f) {
            animator.start();
        } else {
            menuHomeLayout.setScaleX(scale);
            menuHomeLayout.setScaleY(scale);
            menuHomeLayout.setAlpha(scale);
            menuHomeLayout.setTranslationX(0);
        }
    }

    /**
     * Applies the animated value to scale and alpha, and shifts the layout by width times (1 -
     * value) so the shrunken ball stays against its edge; e.g. width 150 at 0.8 shifts 30 px,
     * negative when floatParams.x is past mid-screen.
     */
    private void updateAnimation(ValueAnimator animator, int width, ValueAnimator animation) {
        float value = (float) animator.getAnimatedValue();
        menuHomeLayout.setScaleX(value);
        menuHomeLayout.setScaleY(value);
        menuHomeLayout.setAlpha(value);
        Logger.logError("changeStates", "lp.x：" + floatParams.x);
        if (floatParams.x > screenWidth / 2) {
            Logger.logError("changeStates", "大于0：" + -(width - menuHomeLayout.getWidth() * value));
            menuHomeLayout.setTranslationX(-(width - menuHomeLayout.getWidth() * value));
        } else {
            Logger.logError("changeStates", "小于0:" + (width - menuHomeLayout.getWidth() * value));
            menuHomeLayout.setTranslationX((width - menuHomeLayout.getWidth() * value));
        }
    }

    /**
     * 获取小球主控件
     */
    public ImageView getMenuView() {
        if (menuHomeIcon != null) {
            return menuHomeIcon;
        }
        return null;
    }

    /**
     * 获取录制时间文本控件
     */
    public TextView getMenuText() {
        if (recordingTimeText != null) {
            return recordingTimeText;
        }
        return null;
    }
}
