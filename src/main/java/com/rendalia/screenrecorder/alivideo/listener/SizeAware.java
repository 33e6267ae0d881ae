package com.rendalia.screenrecorder.alivideo.listener;

import android.view.View;

/** A view that reports its size changes. */
public interface SizeAware {
    void setOnSizeChangedListener(OnSizeChangedListener listener);

    interface OnSizeChangedListener {
        void onSizeChanged(View view, int w, int h, int oldw, int oldh);
    }
}
