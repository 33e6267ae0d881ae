/*
 * Draws and drags a two-handle range over 0..100: the setters clamp each handle against the other
 * and the minimum gap, then redraw and, if asked, report both values with the moved handle's flag.
 * Progress maps to x between two handle-width margins, and a touch grabs whichever handle is
 * nearer, reporting touch down, each move and touch up in that order.
 */
package com.rendalia.screenrecorder.alivideo.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rendalia.base.util.DensityUtil;
import com.rendalia.screenrecorder.alivideo.R;

/**
 * A range bar over the trim strip, 0..100, with a left (flag 0) and a right (flag 1) handle kept at
 * least the minimum gap apart. Paint mode 0 marks the part between the handles as kept; mode 1
 * marks it as cut out and the parts outside as kept.
 */
public class VideoSliceSeekBar extends View {
    public interface SliceChangeListener {
        void onSliceChanged(float left, float right, int flag);

        void onSliceTouchDown(int flag);

        void onSliceTouchUp(int flag);
    }

    private final Paint keptPaint = new Paint();
    private final Paint cutPaint = new Paint();
    private final Paint handlePaint = new Paint();
    private final int handleWidth;
    private SliceChangeListener listener;
    /**
     * left and right are progress values 0..100, not pixels; they start as the full range.
     */
    private int left = 0;
    private int right = 100;
    /**
     * Minimum distance between the handles in progress units; 0 lets them meet.
     */
    private int minDiff = 0;
    private int paintMode = 0;
    /**
     * The handle being dragged: 0 left, 1 right, -1 none.
     */
    private int dragging = -1;

    public VideoSliceSeekBar(Context context) {
        this(context, null);
    }

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleWidth = DensityUtil.dp2px(context, 8);
        handlePaint.setColor(ContextCompat.getColor(context, R.color.baseSecondColorAccent));
        keptPaint.setStyle(Paint.Style.STROKE);
        keptPaint.setStrokeWidth(DensityUtil.dp2px(context, 2));
        keptPaint.setColor(ContextCompat.getColor(context, R.color.baseSecondColorAccent));
        cutPaint.setColor(Color.argb(0x99, 0, 0, 0));
    }

    public void setSeekBarChangeListener(SliceChangeListener listener) {
        this.listener = listener;
    }

    public void setProgressMinDiff(int minDiff) {
        this.minDiff = minDiff;
    }

    public int getPaintMode() {
        return paintMode;
    }

    public void setPaintMode(int paintMode) {
        this.paintMode = paintMode;
        invalidate();
    }

    public void setLeftProgress(int progress, boolean notify) {
        // Clamped to 0 and to right minus the gap; with right 60 and gap 10, a request of 55 gives
        // 50. If right minus the gap is below 0, left becomes 0.
        left = Math.max(0, Math.min(progress, right - minDiff));
        changed(0, notify);
    }

    public void setRightProgress(int progress, boolean notify) {
        // Clamped to 100 and to left plus the gap, the mirror of the left setter.
        right = Math.min(100, Math.max(progress, left + minDiff));
        changed(1, notify);
    }

    private void changed(int flag, boolean notify) {
        invalidate();
        if (notify && listener != null) {
            listener.onSliceChanged(left, right, flag);
        }
    }

    private float xOf(int progress) {
        // A margin of one handle width on each side leaves room for the handles drawn outside the
        // range; with a width of 216 px and 8 px handles, progress 25 lands at 8 + 200 * 0.25 =
        // 58.
        return handleWidth + (getWidth() - 2 * handleWidth) * progress / 100f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float l = xOf(left);
        float r = xOf(right);
        int h = getHeight();
        if (paintMode == 0) {
            canvas.drawRect(0, 0, l, h, cutPaint);
            canvas.drawRect(r, 0, getWidth(), h, cutPaint);
            canvas.drawRect(l, 0, r, h, keptPaint);
        } else {
            canvas.drawRect(l, 0, r, h, cutPaint);
        }
        // The left handle sits just left of its x and the right handle just right of its x, so
        // both stay outside the range.
        canvas.drawRect(l - handleWidth, 0, l, h, handlePaint);
        canvas.drawRect(r, 0, r + handleWidth, h, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Distances are measured to each handle's centre, half a handle width outside the
                // range's edge.
                float toLeft = Math.abs(x - xOf(left) + handleWidth / 2f);
                float toRight = Math.abs(x - xOf(right) - handleWidth / 2f);
                // Touches more than three handle widths from both handles are refused, so the
                // parent keeps them.
                if (Math.min(toLeft, toRight) > 3 * handleWidth) {
                    return false;
                }
                // A tie goes to the left handle.
                dragging = toLeft <= toRight ? 0 : 1;
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onSliceTouchDown(dragging);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Inverse of xOf; the divisor is at least 1 so a view narrower than two handles
                // does not divide by zero. The result may fall outside 0..100; the setters clamp
                // it.
                int progress = Math.round((x - handleWidth) * 100 / Math.max(1, getWidth() - 2 * handleWidth));
                if (dragging == 0) {
                    setLeftProgress(progress, true);
                } else if (dragging == 1) {
                    setRightProgress(progress, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a touch that grabbed a handle ends with onSliceTouchUp.
                if (dragging >= 0 && listener != null) {
                    listener.onSliceTouchUp(dragging);
                }
                dragging = -1;
                return true;
            default:
                return false;
        }
    }
}
