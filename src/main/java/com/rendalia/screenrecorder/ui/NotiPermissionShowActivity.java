/*
 * Shows an animated hint for turning on notification access. A hand image slides in over a button
 * image, the button's background switches to the open drawable for 1.5 s, and then it switches
 * back. initData starts the first run after 200 ms. Each run's end callback schedules the next
 * until two runs have played, and then the screen closes. Tapping the root layout closes it early,
 * and onDestroy stops the animator and clears any pending posts.
 */
package com.rendalia.screenrecorder.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendalia.base.base.BaseActivity;
import com.rendalia.screenrecorder.R;

public class NotiPermissionShowActivity extends BaseActivity {

    /**
     * Counts hand animations started; animateHand raises it, and the sequence stops repeating once
     * it reaches 2.
     */
    private int animCount = 0;

    private RelativeLayout rootLayout;
    private ImageView buttonView;
    private ImageView handView;
    private ObjectAnimator handAnimator;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_noti_permission_show;
    }

    @Override
    protected void initViews() {
        rootLayout = findViewById(R.id.rl_root);
        buttonView = findViewById(R.id.iv_button);
        handView = findViewById(R.id.iv_hand);
        TextView msgText = findViewById(R.id.tv_msg);
        // The message puts the app name into the notification-permission string.
        if (getIntent() != null) {
            String msg = String.format(getString(R.string.notification_mng_permisstion), getString(R.string.my_app_name));
            msgText.setText(msg);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setupClickListener();
        // The slide distance comes from the button's measured width, which is 0 if the button has
        // not been measured when this runs.
        buttonView.postDelayed(this::animateHand, 200);
    }

    private void animateHand() {
        animCount++;
        handView.setVisibility(View.VISIBLE);
        int viewWidth = buttonView.getMeasuredWidth();
        // Moves the hand from one button-width left of its layout position back to that position;
        // for example, -300 to 0 for a 300 px button.
        handAnimator = ObjectAnimator.ofFloat(handView, "translationX", -viewWidth, 0);
        handAnimator.setDuration(500);
        handAnimator.setInterpolator(new AccelerateInterpolator());
        handAnimator.start();
        handAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                buttonView.setBackgroundResource(R.drawable.setting_open_icon);
                // After 1.5 s the closed drawable comes back. With animCount at 1 a second run
                // starts, and with 2 the activity finishes, so the hint plays twice.
                buttonView.postDelayed(() -> {
                    if (!isActive()) {
                        return;
                    }
                    buttonView.setBackgroundResource(R.drawable.ic_new_setting_close);
                    if (animCount < 2) {
                        animateHand();
                    } else {
                        finish();
                    }
                }, 1500);
            }
        });
    }

    private void onRootClick(View view) {
        finish();
    }

    private void setupClickListener() {
        rootLayout.setOnClickListener(this::onRootClick);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handAnimator != null && handAnimator.isRunning()) {
            handAnimator.cancel();
        }
        // Clears every pending runnable on the button's handler, including the 200 ms start and
        // the 1.5 s step; the handler is null when the view is detached.
        Handler handler = buttonView.getHandler();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

}
