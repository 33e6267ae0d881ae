/*
 * Full-window shade with a background layer. Tapping the shade hides the sdcard view, collapses
 * the ball and, 300 ms later, sets the other menu GONE. showShadow and hideShadow switch the shade
 * and its background together.
 */
package com.rendalia.screenrecorder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.floatball.FloatBallManager;

public class ShadowLayout extends RelativeLayout {

    private View shadowView;
    private WindowManager.LayoutParams layoutParams;
    private RelativeLayout shadowBg;

    public ShadowLayout(Context context) {
        this(context, null);
    }

    public ShadowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void initView() {
        // Read once and reused on every shade tap.
        layoutParams = FloatBallManager.getInstance().getSdcardLayoutParams();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.screen_shadow_layout, this, true);
        shadowBg = view.findViewById(R.id.shadow_bg_layout);
        shadowView = view.findViewById(R.id.shadow_view);
        shadowView.setOnClickListener(this::onShadowClick);
    }

    private void onShadowClick(View view) {

        FloatBallManager.getInstance().hideSdcardView(layoutParams);
        FloatBallManager.getInstance().collapseBall();
        // The delayed step is a static method, so the posted runnable carries no reference to this
        // view.
        postDelayed(ShadowLayout::hideFloatWindow, 300L);
    }

    private static void hideFloatWindow() {
        FloatBallManager.getInstance().setOtherMenuVisibility(GONE);
    }

    public void showShadow() {
        shadowView.setVisibility(VISIBLE);
        shadowBg.setVisibility(VISIBLE);
    }

    public void hideShadow() {
        shadowView.setVisibility(GONE);
        shadowBg.setVisibility(GONE);
    }

    public boolean isShadowShowing() {
        // Reads only the background; showShadow and hideShadow always set both views together.
        return shadowBg.getVisibility() == VISIBLE;
    }

    public View getShadowView() {
        if (shadowView != null) return shadowView;
        return null;
    }
}
