/*
 * Shows a number that counts down to zero, starting as soon as the view is built, then hides
 * itself and notifies a listener. The start value comes from the stored RecordingCountDown
 * preference, which defaults to 3. Each count plays a 500 ms grow from half to full size and then
 * a 500 ms fade out. The end of the fade lowers the count and either restarts the grow with the
 * new number or, at zero, finishes.
 */
package com.rendalia.screenrecorder.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendalia.base.util.TemplatePrefs;
import com.rendalia.screenrecorder.R;

public class CountDownView extends RelativeLayout {

    private TextView countText;
    private int countDown = 3;
    private CountDownFinishListener finishListener;


    public CountDownView(Context context) {
        this(context, null);
    }

    public CountDownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    public void initView() {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.screen_count_down_view, this, true);

        countText = rootView.findViewById(R.id.count_down_tv);

        // This overwrites the field's default of 3. A stored value of 0 or less is shown as is,
        // and after one cycle the count drops below zero, so neither branch at the end of the fade
        // runs and the listener is never called.
        countDown = TemplatePrefs.getInt("RecordingCountDown", 3);
        countText.setText(countDown + "");
        // Because the countdown starts from the constructor, a listener is only seen if it is set
        // before the last fade ends. That is about one second per count, so roughly 3000 ms when
        // the count is 3.
        startCountDown();
    }

    /**
     * 开始倒计时的动画
     */
    public void startCountDown() {
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0.5f, 1f);
        scaleAnimator.setInterpolator(new LinearInterpolator());
        scaleAnimator.setDuration(500);
        scaleAnimator.addUpdateListener(animation -> onScaleUpdate(animation));
        scaleAnimator.start();

        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(1f, 0f);
        alphaAnimator.setInterpolator(new LinearInterpolator());
        alphaAnimator.setDuration(500);
        alphaAnimator.addUpdateListener(animation -> onAlphaUpdate(animation));
        scaleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                alphaAnimator.start();
            }
        });
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Tracing a count of 3: the first fade ends at about 1000 ms and shows 2, the
                // second at 2000 ms shows 1, and the third at 3000 ms reaches 0 and finishes.
                countDown--;
                if (countDown > 0) {
                    countText.setText(countDown + "");
                    // The fade left the text fully transparent, so alpha is restored before the
                    // next number grows in.
                    countText.setAlpha(1.0f);
                    scaleAnimator.start();
                }
                if (countDown == 0) {
                    // 通过post延后隐藏视图
                    countText.post(new Runnable() {
                        @Override
                        public void run() {
                            setVisibility(GONE);
                        }
                    });
                    cancelAnimator(scaleAnimator);
                    cancelAnimator(alphaAnimator);

                    if(finishListener != null){
                        finishListener.onCountDownFinish();
                    }
                }
            }
        });
    }

    private void onScaleUpdate(ValueAnimator animation) {
        float animatedValue = (float) animation.getAnimatedValue();
        countText.setScaleX(animatedValue);
        countText.setScaleY(animatedValue);
    }

    private void onAlphaUpdate(ValueAnimator animation) {
        float animatedValue = (float) animation.getAnimatedValue();
        countText.setAlpha(animatedValue);
    }

    /**
     * Does nothing for a null animator or one that is not running.
     */
    public void cancelAnimator(ValueAnimator animator) {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    public void setCountDownFinishListener(CountDownFinishListener listener){
        finishListener = listener;
    }

    /**
     * 倒计时结束的回调接口
     */
    public interface CountDownFinishListener{
        /** 计时结束 */
        void onCountDownFinish();
    }
}
