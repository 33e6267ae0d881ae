/*
 * Lays out and drives a floating-ball menu. The last child is the ball, pinned and vertically
 * centered at the left or right edge, and the other children are spread on a half circle of radius
 * beside it. Layout records each child's rectangle in itemBounds, and onTouchEvent matches a tap
 * against those rectangles to report a position to the listener. toggleMenu and closeMenu animate
 * the items between the ball's spot and their laid-out places and set menuState. A drag on both
 * axes closes the menu and asks FloatBallManager to hide the view. Layout must run before taps can
 * match, since itemBounds is filled there.
 */
package com.rendalia.screenrecorder.widget;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import com.rendalia.base.util.Logger;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.floatball.FloatBallManager;
import com.rendalia.screenrecorder.model.ItemBounds;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Children are read by index: the last child is the ball and every earlier one is a menu item, so
 * layout needs at least one child.
 */
public class ScreenMenuViewGroup extends ViewGroup {
    /**
     * 悬浮球位置
     */
    private MenuPosition floatingPosition = MenuPosition.LEFT_CENTER;
    /**
     * 菜单项所在圆的半径，在构造方法中从属性读取
     */
    private int radius;
    /**
     * 子项动画持续时间
     */
    private int animDuration = 150;
    private Context context;
    /**
     * 记录项目子点击区，用于判断当前点击的是哪个按钮
     */
    private CopyOnWriteArrayList<ItemBounds> itemBounds;
    /**
     * 边距
     */
    private int edgeMargin = 30;
    private View homeView;
    /**
     * 菜单按钮点击事件监听接口
     */
    private OnMenuItemClickListener menuItemClickListener;
    /**
     * Holds the negated raw X of the last accepted press; ACTION_MOVE negates its X as well, so
     * the distance test is unaffected.
     */
    private float downX = 0;
    private float downY = 0;
    /**
     * The plain raw X of the accepted press, which ACTION_UP uses to measure horizontal travel.
     */
    private float downRawX;
    private long upTime;
    /**
     * Set on every ACTION_DOWN, rejected presses included, so tapping again and again inside the
     * interval keeps every press rejected.
     */
    private long lastTouchTime;
    // 菜单当前状态
    private MenuState menuState = MenuState.CLOSE;

    /**
     * Fetched once from the manager and handed back to hideSdcardView when a drag starts.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * True only after an accepted press; ACTION_UP does nothing while it is false.
     */
    private boolean dragging = false;
    private ValueAnimator translationXAnimator;
    private ValueAnimator translationYAnimator;
    private ValueAnimator scaleAnimator;
    private ValueAnimator alphaAnimator;
    /**
     * Overwritten by each animateItem call, so cancelAnimations can reach only the latest ones.
     */
    private AnimatorSet animatorSet;

    public void setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
        this.menuItemClickListener = menuItemClickListener;
    }

    public ScreenMenuViewGroup(Context context) {
        this(context, null);
    }

    public ScreenMenuViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScreenMenuViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        itemBounds = new CopyOnWriteArrayList<>();
        layoutParams = FloatBallManager.getInstance().getSdcardLayoutParams();
        // A provisional value; the menu_radius attribute replaces it below, with the same 100dp
        // fallback.
        radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources()
                .getDisplayMetrics());
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable
                .ScreenMenuViewGroup, defStyle, 0);
        // menu_position defaults to 1, so a view without it ends up RIGHT_CENTER even though the
        // field starts as LEFT_CENTER. Unknown values keep LEFT_CENTER.
        switch (a.getInt(R.styleable.ScreenMenuViewGroup_menu_position, 1)) {
            case 0:
                floatingPosition = MenuPosition.LEFT_CENTER;
                break;
            case 1:
                floatingPosition = MenuPosition.RIGHT_CENTER;
                break;
            default:
                break;
        }
        radius = (int) a.getDimension(R.styleable.ScreenMenuViewGroup_menu_radius, (int) TypedValue.applyDimension(TypedValue
                .COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));
        a.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured first so layoutMenuItems can read their measured sizes; super then
        // sets this view's own size from the specs.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are positioned only when the bounds change, so a pass at the same size leaves
        // the children and itemBounds as they were.
        if (changed) {
            layoutMenuItems();
        }
    }

    public void layoutMenuItems() {
        // Clearing first and letting layoutHomeView insert at index 0 makes index 0 the ball and
        // index i+1 menu item i.
        itemBounds.clear();
        layoutHomeView();
        int count = getChildCount();
        for (int i = 0; i < count - 1; i++) {
            View child = getChildAt(i);
            // 菜单项在打开菜单前保持隐藏
            child.setVisibility(GONE);
            // Item i sits at angle PI*i/(count-2) from straight up, so the items span a half
            // circle. With three items and radius 100 the (cl, ct) offsets are (0,100), (100,0)
            // and (0,-100): above, beside and below the ball. With a single item the angle is NaN
            // and both casts give 0, so it sits level with the ball.
            int cl = (int) (radius * Math.sin(Math.PI / (count - 2) * i));
            int ct = (int) (radius * Math.cos(Math.PI / (count - 2) * i));
            int cWidth = child.getMeasuredWidth();
            int cHeight = child.getMeasuredHeight();

            if (floatingPosition == MenuPosition.LEFT_CENTER) {
                // ct counts upward from the middle, so it is subtracted: a positive ct lifts the
                // item above the vertical center.
                ct = getMeasuredHeight() / 2 - cHeight / 2 - ct;
                cl += edgeMargin;
            }
            if (floatingPosition == MenuPosition.RIGHT_CENTER) {
                ct = getMeasuredHeight() / 2 - cHeight / 2 - ct;
                // Mirrors cl from the right edge, so on the right side the items fan out to the
                // left of the ball.
                cl = getMeasuredWidth() - cWidth - cl - edgeMargin;
            }
            child.layout(cl, ct, cl + cWidth, ct + cHeight);
            // Bounds are the plain layout rectangles; animation translation and scale are not
            // reflected in them.
            ItemBounds bounds = new ItemBounds(cl, ct, cl + cWidth, ct + cHeight);
            itemBounds.add(bounds);
        }
    }

    private void layoutHomeView() {
        //布局最后一个子View（悬浮球），垂直居中
        homeView = getChildAt(getChildCount() - 1);
        int homeWidth = homeView.getMeasuredWidth();
        int homeHeight = homeView.getMeasuredHeight();
        int hl = 0;
        int ht = 0;
        switch (floatingPosition) {
            case LEFT_CENTER:
                hl = 0;
                ht = getMeasuredHeight() / 2 - homeHeight / 2;
                break;
            case RIGHT_CENTER:
                hl = getMeasuredWidth() - homeWidth;
                ht = getMeasuredHeight() / 2 - homeHeight / 2;
                break;
        }
        homeView.layout(hl, ht, hl + homeWidth, ht + homeHeight);
        ItemBounds homeBounds = new ItemBounds(hl, ht, hl + homeWidth, ht + homeHeight);
        itemBounds.add(0, homeBounds);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                long now = System.currentTimeMillis();
                //两次按下间隔过短时忽略本次点击
                if (now - lastTouchTime < ScreenMenuHomeView.clickIntervalMillis) {
                    // A rejected press also blocks the main click in FloatMenuView and clears
                    // dragging, so its ACTION_UP is ignored.
                    FloatMenuView.canClickMain = false;
                    dragging = false;
                    lastTouchTime = now;
                } else {
                    FloatMenuView.canClickMain = true;
                    lastTouchTime = now;
                    dragging = true;
                    downX = -event.getRawX();
                    downY = event.getRawY();
                    downRawX = event.getRawX();
                    // An accepted press stops any pending auto-hide of the ball.
                    FloatBallManager.getInstance().cancelHide();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // This runs on every move, even after a rejected press, and acts again on each
                // event past the threshold.
                float moveRawX = -event.getRawX();
                float moveRawY = event.getRawY();
                // 判断滑动距离是否足够且两次滑动坐标不能相同
                if (moveRawX != downX && moveRawY != downY && Math.abs(moveRawX - downX) > 10 &&
                        Math.abs(moveRawY - downY) > 10) {
                    // Both axes must move more than 10 px, so a straight horizontal or vertical
                    // slide of any length does nothing; moving 30 px right and 5 px down also does
                    // nothing.
                    closeIfOpen();
                    FloatBallManager.getInstance().setOtherMenuVisibility(GONE);
                    FloatBallManager.getInstance().hideSdcardView(layoutParams);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    break;
                }
                // Local coordinates are used because itemBounds holds this view's layout
                // coordinates.
                int upX = (int) Math.abs(event.getX());
                int upY = (int) event.getY();
                float upRawX = event.getRawX();
                upTime = System.currentTimeMillis();
                // A tap is a release within 800 ms of the press with less than 10 px of horizontal
                // travel; vertical travel is not checked. A press at 0 ms and a release at 500 ms
                // after 4 px sideways and 40 px down still counts.
                if (upTime - lastTouchTime < 800 && Math.abs(upRawX - downRawX) < 10) {
                    handleClick(upX, upY);
                }
                break;
        }
        // Every event is consumed so the whole gesture reaches this view.
        return true;
    }

    /**
     * 点击悬浮球，弹出或收起菜单项。
     */
    public void toggleMenu() {
        Logger.logError("ScreenMenuHomeView", "toggleMenu");
        int count = getChildCount();
        for (int i = 0; i < count - 1; i++) {
            final View childView = getChildAt(i);
            childView.setVisibility(VISIBLE);
            int cl = (int) (radius * Math.sin(Math.PI / (count - 2) * i));
            int ct = (int) (radius * Math.cos(Math.PI / (count - 2) * i));
            // The sign points from an item's place back toward the ball: negative when the ball is
            // on the left, positive when it is on the right.
            int focusXOffset = (floatingPosition == MenuPosition.LEFT_CENTER ? -1 : 1);

            // 判断菜单状态是否是关闭状态
            if (menuState == MenuState.CLOSE) {
                // When opening, each item starts shifted by (cl, ct) back to the ball's height, at
                // scale and alpha 0, and moves out to its laid-out spot; closing plays the
                // reverse.
                animateItem(childView, focusXOffset * cl, 0, ct, 0, 0, 1f, 0, 1f, animDuration);
            } else {
                animateItem(childView, 0, focusXOffset * cl, 0, ct, 1f, 0, 1f, 0, animDuration);
            }
        }
        // The state flips as soon as the animations start, so isOpen reports the new state before
        // they finish.
        toggleState();
    }

    public void closeMenu() {
        int count = getChildCount();
        for (int i = 0; i < count - 1; i++) {
            final View childView = getChildAt(i);
            childView.setVisibility(VISIBLE);
            int cl = (int) (radius * Math.sin(Math.PI / (count - 2) * i));
            int ct = (int) (radius * Math.cos(Math.PI / (count - 2) * i));
            int focusXOffset = (floatingPosition == MenuPosition.LEFT_CENTER ? -1 : 1);
            animateItem(childView, 0, focusXOffset * cl, 0, ct, 1f, 0, 255f, 0, animDuration);
        }
        // The state is forced to CLOSE rather than toggled, so calling this while closed keeps it
        // closed but still replays the collapse.
        menuState = MenuState.CLOSE;
    }

    /**
     * Runs translation, scale and alpha from their start values to their stop values together,
     * over duration ms at a linear pace.
     */
    private void animateItem(final View childView, int transXStart, int transXStop, int transYStart, int transYStop, float
            scaleStart, float scaleStop, float alphaStart, float alphaStop, int duration) {
        // Each call plays its item in a set of its own, so earlier calls' animators never run
        // again beside these. Each call overwrites the set and the four animator fields, so they
        // refer only to the last item animated.
        animatorSet = new AnimatorSet();
        translationXAnimator = ValueAnimator.ofInt(transXStart, transXStop);
        translationXAnimator.addUpdateListener(animation -> updateTranslationX(childView, animation));

        translationYAnimator = ValueAnimator.ofInt(transYStart, transYStop);
        translationYAnimator.addUpdateListener(animation -> updateTranslationY(childView, animation));

        scaleAnimator = ValueAnimator.ofFloat(scaleStart, scaleStop);
        scaleAnimator.addUpdateListener(animation -> updateScale(childView, animation));

        alphaAnimator = ValueAnimator.ofFloat(alphaStart, alphaStop);
        alphaAnimator.addUpdateListener(animation -> updateAlpha(childView, animation));

        animatorSet.playTogether(translationXAnimator, translationYAnimator, scaleAnimator, alphaAnimator);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.setDuration(duration);
        animatorSet.start();
    }

    /**
     * Translation is relative to the laid-out position, so 0 leaves the item where layoutMenuItems
     * put it.
     */
    private static void updateTranslationX(View childView, ValueAnimator animation) {
        int value = (int) animation.getAnimatedValue();
        childView.setTranslationX(value);
    }

    private static void updateTranslationY(View childView, ValueAnimator animation) {
        int value = (int) animation.getAnimatedValue();
        childView.setTranslationY(value);
    }

    /**
     * Both axes get the same value so the item keeps its proportions.
     */
    private static void updateScale(View childView, ValueAnimator animation) {
        float scale = (float) animation.getAnimatedValue();
        childView.setScaleX(scale);
        childView.setScaleY(scale);
    }

    private static void updateAlpha(View childView, ValueAnimator animation) {
        float alpha = (float) animation.getAnimatedValue();
        childView.setAlpha(alpha);
    }

    public void toggleState() {
        // Flips the state only; it does not animate or move any child.
        menuState = (menuState == MenuState.CLOSE ? MenuState.OPEN : MenuState.CLOSE);
    }

    public void closeIfOpen() {
        if (menuState == MenuState.OPEN) {
            closeMenu();
        }
    }

    public void handleClick(int x, int y) {
        // Every rectangle is tested with inclusive edges and each one holding the point is
        // reported, so overlapping rectangles give more than one callback; position 0 is the ball
        // and i+1 is menu item i.
        for (int i = 0; i < itemBounds.size(); i++) {
            ItemBounds bounds = itemBounds.get(i);
            if (x >= bounds.getLeft() && x <= bounds.getRight() && y >= bounds
                    .getTop() && y <= bounds.getBottom()) {
                if (menuItemClickListener != null) {
                    menuItemClickListener.onClick(i);
                }
            }
        }
    }

    public void setFloatingPosition(MenuPosition position) {
        // Lays out again at once with the current measured sizes, which are 0 before the first
        // measure.
        this.floatingPosition = position;
        layoutMenuItems();
    }

    public MenuPosition getFloatingPosition() {
        return floatingPosition;
    }

    public boolean isOpen() {
        return menuState == MenuState.OPEN;
    }

    public void cancelAnimations() {
        // The set is cancelled and dropped first, then each stored animator that is still running
        // is cancelled on its own.
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
            animatorSet = null;
        }
        cancelAnimator(translationXAnimator);
        cancelAnimator(translationYAnimator);
        cancelAnimator(scaleAnimator);
        cancelAnimator(alphaAnimator);
    }

    public void cancelAnimator(ValueAnimator animator) {
        // Null or finished animators are left alone.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }


    public enum MenuState {OPEN, CLOSE}

    /**
     * 悬浮球显示方位枚举
     */
    public enum MenuPosition {
        LEFT_CENTER, RIGHT_CENTER
    }


    /**
     * 菜单项点击事件接口，当点击了某一个菜单项后该接口被调用
     */
    public interface OnMenuItemClickListener {
        void onClick(int position);
    }
}
