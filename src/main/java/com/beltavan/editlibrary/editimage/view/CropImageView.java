/*
 * Works from two rectangles in view pixels. setCropRect gives the image area and resets the crop
 * to match it, so it must run before touch is enabled; until then both are empty. A touch down
 * marks which edges, or the whole frame, the gesture will drag, and each move applies the finger's
 * delta, clamped to the image and a minimum size. getImageCropRect then reports the crop relative
 * to the image's corner.
 */
package com.beltavan.editlibrary.editimage.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rendalia.base.util.DensityUtil;

/**
 * Crop frame over the shown image. Its edges and corners are dragged, or the whole frame moved,
 * inside the image; outside the frame the image is dimmed. Touch is off until setTouch(true).
 */
public class CropImageView extends View {
    /**
     * Bit flags that combine by OR, so a corner grab holds two of them; MOVE equals all four bits
     * set.
     */
    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 15;
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint();
    /**
     * How near an edge, in pixels, a touch must land to grab that edge.
     */
    private final float slop;
    /**
     * The smallest width or height that dragging an edge may leave.
     */
    private final float minSize;
    private boolean touch;
    /**
     * The mask chosen on the last touch down; 0 means the touch missed the frame and its reach.
     */
    private int drag;
    /**
     * The previous event's position, so a move applies only the change since then.
     */
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = DensityUtil.dp2px(context, 20);
        minSize = DensityUtil.dp2px(context, 48);
        maskPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(DensityUtil.dp2px(context, 2));
    }

    /**
     * Sets where the image is shown, in view pixels; the crop starts as the whole image.
     */
    public void setCropRect(RectF bitmapRect) {
        imageRect.set(bitmapRect);
        cropRect.set(bitmapRect);
        invalidate();
    }

    public void setTouch(boolean touch) {
        this.touch = touch;
    }

    public void reset() {
        cropRect.set(imageRect);
        invalidate();
    }

    /**
     * Returns the field itself, so a caller that changes it changes this view's image area.
     */
    public RectF getImageRect() {
        return imageRect;
    }

    /**
     * A new rect: the crop in view pixels, measured from the image's top-left corner.
     */
    public RectF getImageCropRect() {
        RectF rect = new RectF(cropRect);
        // Example: image at left 100 and top 50, crop left 150 and top 80, gives left 50 and top
        // 30.
        rect.offset(-imageRect.left, -imageRect.top);
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Clipping out the crop leaves the dimming only on the image outside the frame.
        canvas.clipRect(cropRect, Region.Op.DIFFERENCE);
        canvas.drawRect(imageRect, maskPaint);
        canvas.restore();
        canvas.drawRect(cropRect, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touch) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            RectF reach = new RectF(cropRect);
            // A negative inset grows the rect by slop on every side, so an edge can be caught from
            // just outside it.
            reach.inset(-slop, -slop);
            drag = 0;
            if (reach.contains(x, y)) {
                // Example: with slop 40 and crop left 100, a touch at x 120 grabs the left edge.
                drag |= Math.abs(x - cropRect.left) < slop ? LEFT : 0;
                drag |= Math.abs(y - cropRect.top) < slop ? TOP : 0;
                drag |= Math.abs(x - cropRect.right) < slop ? RIGHT : 0;
                drag |= Math.abs(y - cropRect.bottom) < slop ? BOTTOM : 0;
                // A touch inside the reach but near no edge moves the whole frame.
                drag = drag == 0 ? MOVE : drag;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = x - lastX, dy = y - lastY;
            if (drag == MOVE) {
                // Each offset is held between the gaps to the image's sides, so the moved frame
                // never leaves the image.
                cropRect.offset(clamp(dx, imageRect.left - cropRect.left, imageRect.right - cropRect.right),
                        clamp(dy, imageRect.top - cropRect.top, imageRect.bottom - cropRect.bottom));
            } else {
                // Each edge stays inside the image and at least minSize from its opposite edge.
                if ((drag & LEFT) != 0) cropRect.left = clamp(cropRect.left + dx, imageRect.left, cropRect.right - minSize);
                if ((drag & TOP) != 0) cropRect.top = clamp(cropRect.top + dy, imageRect.top, cropRect.bottom - minSize);
                if ((drag & RIGHT) != 0) cropRect.right = clamp(cropRect.right + dx, cropRect.left + minSize, imageRect.right);
                if ((drag & BOTTOM) != 0) cropRect.bottom = clamp(cropRect.bottom + dy, cropRect.top + minSize, imageRect.bottom);
            }
            invalidate();
        }
        // Also set on touch down, so the first move is measured from where the finger landed.
        lastX = x;
        lastY = y;
        // Returning false on a down outside the reach leaves the rest of that gesture to other
        // views.
        return drag != 0;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
