/*
 * Makes a frame layout square by measuring both sides with one size drawn from the parent's specs,
 * and forwards each size change to one optional listener.
 */
package com.rendalia.screenrecorder.alivideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.rendalia.screenrecorder.alivideo.listener.SizeAware;

public class SquareFrameLayout extends FrameLayout implements SizeAware {

    private OnSizeChangedListener listener;

    public SquareFrameLayout(Context context) {
        super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // With both spec sizes 0, the children are measured with the original specs, and the
        // smaller measured side is then forced on both dimensions.
        if (w == 0 && h == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int side = Math.min(getMeasuredWidth(), getMeasuredHeight());
            setMeasuredDimension(side, side);
        } else {
            int side = 0;
            // E.g. 1080 and 800 give 800, while 0 and 600 give 600; the side then goes out as an
            // EXACTLY spec for both width and height.
            if (w != 0 && h != 0) {
                side = Math.min(w, h);
            } else {
                side = Math.max(w, h);
            }
            int squareSpec = MeasureSpec.makeMeasureSpec(side,
                    MeasureSpec.EXACTLY);
            super.onMeasure(squareSpec, squareSpec);
        }
    }

    /**
     * A later call replaces the listener, and null stops forwarding.
     */
    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) listener.onSizeChanged(this, w, h, oldw, oldh);
    }

}
