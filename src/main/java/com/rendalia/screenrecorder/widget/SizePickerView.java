/*
 * Draws a horizontal size slider: a track line with a small circle at its left end and a large one
 * at its right, a draggable handle whose diameter grows linearly from the small size to the large
 * size as it moves right, and a pointer-shaped tip above the handle. onSizeChanged lays out the
 * track from the view bounds and centers the handle, and touch events then move it. Every move
 * goes through setHandlePosition, which clamps the position, recomputes the radius and the tip
 * path, schedules a redraw and reports the radius to the listener.
 */
package com.rendalia.screenrecorder.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rendalia.base.util.DensityUtil;
import com.rendalia.screenrecorder.R;

public class SizePickerView extends View {
    private Context context;

    private float currentRadius;// 圆点半径
    private float currentX;// 移动圆圈中心X
    private float minX;// 最小门限位置X
    private float centerY;// 中心位置Y
    private float maxX;// 最大门限位置X
    private float endY;// 末端位置Y

    private float tipWidth;// 提示框底宽
    private float tipHeight;// 提示框高度
    private float tipOffset;// 提示位置偏移

    private Paint linePaint;
    private Paint ringPaint;
    private Paint knobPaint;
    private Paint tipPaint;
    private Paint outlinePaint;

    /**
     * These defaults are replaced in initPaints by dp-converted values, so they only hold until
     * the constructor finishes.
     */
    private int lineWidth = 5;
    private int strokeWidth = 2;
    private int minHandleSize = 10;
    private int maxHandleSize = 20;

    private int viewWidth;
    private int viewHeight;

    private Path tipPath = new Path();

    private int colorTip = 0xFF000000;

    private OnSizeListener sizeListener;

    /**
     * Receives the handle radius in pixels, truncated to int; it fires on every handle move,
     * including the centering done on each view size change.
     */
    public interface OnSizeListener {
        void onSizeChanged(int size);
    }

    public OnSizeListener getOnSizeListener() {
        return sizeListener;
    }

    public void setOnSizeListener(OnSizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    public SizePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must be set before initPaints, which uses it for dp conversion and color lookup.
        this.context = context;
        initPaints();
    }

    public SizePickerView(Context context) {
        this(context, null);
    }

    public int getColorTipColor() {
        return colorTip;
    }

    public void setColorTipColor(int color) {
        colorTip = color;
        tipPaint.setColor(color);

        invalidate();
    }

    private void initPaints() {
        strokeWidth = DensityUtil.dp2px(context, 2);
        lineWidth = DensityUtil.dp2px(context, 3);
        minHandleSize = DensityUtil.dp2px(context, 5);
        maxHandleSize = DensityUtil.dp2px(context, 12);

        tipWidth = DensityUtil.dp2px(context, 14);
        tipHeight = DensityUtil.dp2px(context, 16);
        tipOffset = DensityUtil.dp2px(context, 12);


        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setColor(context.getResources().getColor(R.color.baseSecondColorAccent));

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(context.getResources().getColor(R.color.baseSecondColorAccent));

        knobPaint = new Paint();
        knobPaint.setAntiAlias(true);
        knobPaint.setStyle(Paint.Style.FILL);
        knobPaint.setColor(0xFFFFFFFF);

        tipPaint = new Paint();
        tipPaint.setAntiAlias(true);
        tipPaint.setStyle(Paint.Style.FILL);
        tipPaint.setColor(colorTip);

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(DensityUtil.dp2px(context, 1));
        outlinePaint.setColor(0xFFFFFFFF);
    }

    /**
     * Each white fill circle has its radius reduced by half the stroke width, since a stroke
     * straddles the circle's edge, so the ring drawn after it covers the fill's rim; the left end
     * point is at maxHandleSize, the same value as minX.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // 底线
        canvas.drawLine(maxHandleSize, centerY, maxX, endY, linePaint);
        // 最小门限
        canvas.drawCircle(maxHandleSize, centerY, minHandleSize / 2 - strokeWidth / 2, knobPaint);
        canvas.drawCircle(maxHandleSize, centerY, minHandleSize / 2, ringPaint);
        // 最大门限
        canvas.drawCircle(maxX, endY, maxHandleSize / 2 - strokeWidth / 2, knobPaint);
        canvas.drawCircle(maxX, endY, maxHandleSize / 2, ringPaint);

        // 移动圆圈
        canvas.drawCircle(currentX, centerY, currentRadius - strokeWidth / 2, knobPaint);
        canvas.drawCircle(currentX, centerY, currentRadius, ringPaint);

        // 提示框
        canvas.drawPath(tipPath, tipPaint);
        // 提示框轮廓
        canvas.drawPath(tipPath, outlinePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;

        // Insetting both ends by maxHandleSize leaves room for a full-size handle, whose radius is
        // maxHandleSize / 2, at either end of the track.
        minX = maxHandleSize;
        centerY = viewHeight / 2;
        maxX = viewWidth - maxHandleSize;
        endY = viewHeight / 2;

        // Starting at the midpoint gives a diameter halfway between the two limits, and the
        // listener is notified again on every resize.
        setHandlePosition(minX + (maxX - minX) / 2.0f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setHandlePosition(x);
                break;
            case MotionEvent.ACTION_MOVE:
                setHandlePosition(x);
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }
        // Returning true claims the gesture, so MOVE events keep arriving after DOWN.
        return true;
    }

    private void setHandlePosition(float x) {
        if (x < minX) {
            currentX = minX;
        } else if (x > maxX) {
            currentX = maxX;
        } else {
            currentX = x;
        }
        // Linear interpolation from minHandleSize at minX to maxHandleSize at maxX; for example,
        // with sizes 10 and 24 and the handle halfway, the diameter is 17 and the radius 8.5,
        // which the listener receives as 8.
        float diameter = (currentX - minX) / (maxX - minX) * (maxHandleSize - minHandleSize) + minHandleSize;
        currentRadius = diameter / 2.0f;

        updateTipPath(currentX);

        postInvalidate();

        if (sizeListener != null) {
            sizeListener.onSizeChanged((int) currentRadius);
        }
    }

    private void updateTipPath(float x) {
        float x0 = x;
        // The tip's lowest point sits at the top of a full-size handle, so it clears the handle at
        // every size.
        float y0 = centerY - maxHandleSize / 2;

        float x1 = x + tipWidth / 2;
        // The shape is a downward triangle tipHeight - tipOffset tall, about 4dp with the values
        // from initPaints, under a rectangle tipOffset tall, both tipWidth wide.
        float y1 = y0 - (tipHeight - tipOffset);

        float x2 = x - tipWidth / 2;
        float y2 = y0 - (tipHeight - tipOffset);

        float x3 = x - tipWidth / 2;
        float y3 = y0 - tipHeight;

        float x4 = x + tipWidth / 2;
        float y4 = y0 - tipHeight;

        // Reset discards the previous shape; without it each move would add another outline to the
        // path.
        tipPath.reset();
        tipPath.moveTo(x0, y0);
        tipPath.lineTo(x1, y1);
        tipPath.lineTo(x4, y4);
        tipPath.lineTo(x3, y3);
        tipPath.lineTo(x2, y2);
        tipPath.lineTo(x0, y0);
        tipPath.close();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

}
