/*
 * Slides a cancel bar in and out by moving the menu window's y offset, using layout parameters
 * taken from FloatBallManager and pushing each frame back through updateMenuLayout. show() makes
 * the background visible and animates y from 0 up to the pixel value of 112 dp over 200 ms. hide()
 * runs the same range back down and then hides the background. The animationRunning flag is set
 * when show() starts and is cleared only when hide() ends, so it stays true for as long as the bar
 * is out.
 */
package com.rendalia.screenrecorder.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rendalia.base.util.DensityUtil;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.floatball.FloatBallManager;

/** 取消区域的封装类
 */
public class CancelBarView extends RelativeLayout{
    /** context */
    private Context context;
    /** 全局布局参数 */
    private WindowManager.LayoutParams layoutParams;
    /** cancel图标 */
    private ImageView cancelIcon;
    /** cancel背景布局 */
    private RelativeLayout cancelBgLayout;
    /** 显示动画 */
    private ValueAnimator showAnimator;
    /** 隐藏动画 */
    private ValueAnimator hideAnimator;
    /** 动画播放状态 */
    private boolean animationRunning;

    public CancelBarView(Context context) {
        this(context, null);
    }

    public CancelBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CancelBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    public void initView(){
        // Each animation frame writes y into these params and passes them to
        // FloatBallManager.updateMenuLayout, so the window moves only through that call.
        layoutParams = FloatBallManager.getInstance().getMenuLayoutParams();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.screen_bottom_cancel_layout, this, true);
        cancelIcon = rootView.findViewById(R.id.cancel_iv);
        cancelBgLayout = rootView.findViewById(R.id.cancel_bg_layout);
    }

    /** 显示 */
    public void show(){
        cancelBgLayout.setVisibility(VISIBLE);
        animationRunning = true;
        // Every call puts a new animator in the field, so cancelAnimations() can reach only the
        // one from the latest show().
        showAnimator = ValueAnimator.ofInt(0, DensityUtil.dp2px(context, 112));
        showAnimator.addUpdateListener(animation -> onShowAnimationUpdate(animation));
        showAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                showAnimator.cancel();
                int[] location = new int[2];
                cancelIcon.getLocationOnScreen(location);
            }
        });
        showAnimator.setInterpolator(new LinearInterpolator());
        showAnimator.setDuration(200);
        showAnimator.start();

    }

    private void onShowAnimationUpdate(ValueAnimator animation){
        // The interpolation is linear over 200 ms, so halfway through, y is half of the 112 dp
        // pixel value: 112 if that value is 224.
        layoutParams.y = (int)animation.getAnimatedValue();
        FloatBallManager.getInstance().updateMenuLayout(layoutParams);
    }

    /** 隐藏 */
    public void hide(){
        // This runs from the 112 dp pixel value back to 0, the reverse of show(). Only its end
        // callback hides the background and clears animationRunning.
        hideAnimator = ValueAnimator.ofInt(DensityUtil.dp2px(context, 112), 0);
        hideAnimator.addUpdateListener(animation -> onHideAnimationUpdate(animation));
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                cancelBgLayout.setVisibility(GONE);
                animationRunning = false;
                hideAnimator.cancel();
            }
        });
        hideAnimator.setInterpolator(new LinearInterpolator());
        hideAnimator.setDuration(200);
        hideAnimator.start();

    }

    private void onHideAnimationUpdate(ValueAnimator animation){
        layoutParams.y = (int)animation.getAnimatedValue();
        FloatBallManager.getInstance().updateMenuLayout(layoutParams);
    }

    public boolean getAnimationState(){
        return animationRunning;
    }

    /**
     * Cancelling a ValueAnimator also delivers onAnimationEnd. Cancelling a running hide therefore
     * still hides the background and clears the flag, while cancelling show leaves the flag set.
     */
    public void cancelAnimations(){
        if(showAnimator != null && showAnimator.isRunning()){
            showAnimator.cancel();
        }

        if(hideAnimator != null && hideAnimator.isRunning()){
            hideAnimator.cancel();
        }
    }
}
