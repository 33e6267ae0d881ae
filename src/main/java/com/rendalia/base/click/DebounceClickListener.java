/*
 * Click listener that passes clicks to onDebouncedClick but drops repeat clicks on the same view
 * id within 500 ms of the last delivered one.
 */
package com.rendalia.base.click;

import android.view.View;

/**
 * View点击响应基类，加入时间校验，避免快速连续多次点击响应
 */
public abstract class DebounceClickListener implements View.OnClickListener {

    private int intervalMillis = 500;

    /**
     * 上次点击的时间
     */
    private long lastClickTime;

    /**
     * 上次点击的控件的id
     */
    private int lastViewId;

    @Override
    public void onClick(View v) {
        // A click on a different view id always goes through at once, so only repeats on one view
        // are throttled. Dropped clicks do not restart the timer: clicks on one view at 0, 300 and
        // 600 ms deliver at 0 and 600.
        if (v.getId() == lastViewId) {
            long currentClickTime = System.currentTimeMillis();
            if ((currentClickTime - lastClickTime) > intervalMillis) {
                onDebouncedClick(v);
                lastClickTime = System.currentTimeMillis();
                lastViewId = v.getId();
            }
        } else {
            lastClickTime = System.currentTimeMillis();
            lastViewId = v.getId();
            onDebouncedClick(v);
        }
    }

    public abstract void onDebouncedClick(View v);
}
