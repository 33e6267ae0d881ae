/*
 * Provides a freehand drawing surface backed by an offscreen ARGB bitmap that is sized to the view
 * on first layout and drawn centered. A touch-down starts a PathStroke with the pen or eraser
 * width. Each move extends the stroke and paints it straight into the bitmap, and release adds it
 * to paths. Undo drops the last stored stroke, clears the bitmap and replays the rest in order.
 * The bitmap is recycled on detach and rebuilt from paths on reattach, and a revoke ImageView is
 * made opaque after drawing and dimmed when no strokes remain.
 */
package com.beltavan.editlibrary.editimage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.rendalia.base.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class VideoPaintView extends View {

    private Paint strokePaint, eraserPaint;
    private Bitmap paintBitmap;
    private Canvas bitmapCanvas = null;
    private boolean eraser = false;
    private boolean touchEnabled = true;
    private boolean drawed = false;
    private int bitmapWidth, viewWidth, viewHeight;
    private int bitmapHeight;

    /**
     * Finished strokes in drawing order; redraw and reattach replay them, so undo works on this
     * list, not on the bitmap.
     */
    List<PathStroke> paths = new ArrayList<PathStroke>();

    private int paintColor = Color.BLACK;
    private int strokeWidth = 5;
    private int eraserWidth = 5;
    private PathStroke currentPath = null;
    private ImageView revokeView;

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;

        // Only the first layout, when both bitmap sizes are still zero, creates the bitmap; later
        // size changes update the view size but keep the bitmap at its first size.
        if (bitmapWidth == 0 && bitmapHeight == 0) {
            bitmapWidth = viewWidth;
            bitmapHeight = viewHeight;
            initBitmap();
        }
    }

    public void setDrawed(boolean drawed) {
        this.drawed = drawed;
    }

    private void initBitmap() {
        // ARGB_8888 keeps an alpha channel, which eraser strokes need to clear pixels back to
        // transparent.
        paintBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(paintBitmap);
    }

    public VideoPaintView(Context context) {
        super(context);
        initPaints(context);
    }

    public VideoPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public VideoPaintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    public VideoPaintView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initPaints(context);
    }

    private void initPaints(Context context) {
        // Eraser strokes use this width; setWidth changes only the pen width.
        eraserWidth = DensityUtil.dp2px(context, 20);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(paintColor);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        eraserPaint = new Paint();
        eraserPaint.setAlpha(0);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        eraserPaint.setAntiAlias(true);
        eraserPaint.setDither(true);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setStrokeWidth(40);
    }

    /**
     * startPath reads paintColor, so strokes already begun or stored keep their color.
     */
    public void setColor(int color) {
        paintColor = color;
        strokePaint.setColor(paintColor);
    }

    public void setTouch(boolean canTouch) {
        touchEnabled = canTouch;
    }

    /**
     * A new width applies to strokes started after this call, since startPath reads strokeWidth.
     */
    public void setWidth(int width) {
        strokeWidth = width;
        strokePaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (paintBitmap != null) {
            float left = 0;
            float top = 0;

            // Only one axis gets an offset, chosen by comparing aspect ratios. Example: a
            // 1200x1920 view with a 1080x1920 bitmap gives a viewRatio of 0.625, above 0.5625, so
            // left = 60 and top stays 0.
            float viewRatio = (float) viewWidth / viewHeight;
            float bitmapRatio = (float) bitmapWidth / bitmapHeight;

            if (viewRatio >= bitmapRatio) {
                left = (viewWidth - bitmapWidth) / 2;
            } else {
                top = (viewHeight - bitmapHeight) / 2;
            }
            canvas.drawBitmap(paintBitmap, left, top, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (!touchEnabled) {
            return handled;
        }
        // Touch points are moved into bitmap space by subtracting half the size difference on each
        // axis; when the bitmap and view are the same size, both offsets are 0.
        float x = event.getX() - (viewWidth - bitmapWidth) / 2;
        float y = event.getY() - (viewHeight - bitmapHeight) / 2;
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startPath(x, y);
                handled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Before the first layout there is no canvas, so moves are ignored.
                if (bitmapCanvas == null) {
                    return false;
                }
                currentPath.addPoint(x, y);
                // The whole path so far is drawn again on each move, so the bitmap holds the
                // stroke up to the latest point with no separate preview.
                currentPath.draw(bitmapCanvas);
                postInvalidate();
                drawed = true;
                if (drawed) {
                    // revokeView must have been set through setRevokeView before drawing starts,
                    // since it is used here without a null check.
                    revokeView.setAlpha(1.0f);
                }
                handled = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A stroke is stored only when the gesture ends, so undo removes whole strokes. It
                // is drawn here too, so a tap with no move still leaves its dot.
                if (bitmapCanvas != null) {
                    currentPath.draw(bitmapCanvas);
                    postInvalidate();
                    revokeView.setAlpha(1.0f);
                }
                // The stroke is stored even when no canvas exists yet, so a later replay still
                // includes it.
                paths.add(currentPath);
                handled = false;
                break;
        }
        return handled;
    }

    public void setRevokeView(ImageView revokeView) {
        this.revokeView = revokeView;
    }

    private void redraw() {
        // Clearing to transparent and then replaying every stroke in order rebuilds the image, so
        // eraser strokes clear only what earlier strokes drew; this needs the bitmap from the
        // first layout.
        paintBitmap.eraseColor(Color.TRANSPARENT);
        for (Stroke s : paths)
            s.draw(bitmapCanvas);
        if (paths != null) {
            // With no strokes left, the revoke view is dimmed to half alpha, against the 1.0 set
            // while drawing.
            if (paths.size() == 0) {
                revokeView.setAlpha(0.5f);
            }
        }
        postInvalidate();
    }

    public void undo() {
        if (paths != null) {
            // On an empty list nothing is removed, but the bitmap is still redrawn.
            if (paths.size() > 0)
                paths.remove(paths.size() - 1);
        }
        redraw();
    }

    private void startPath(float x, float y) {
        // Eraser strokes also take the pen color, but PathStroke draws them transparent, so only
        // the width really differs.
        if (eraser) {
            currentPath = new PathStroke(x, y, eraserWidth, paintColor, true);
        } else {
            currentPath = new PathStroke(x, y, strokeWidth, paintColor, false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A bitmap recycled at an earlier detach is made again, with the kept strokes drawn in.
        if (paintBitmap != null && paintBitmap.isRecycled()) {
            initBitmap();
            for (Stroke s : paths)
                s.draw(bitmapCanvas);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Until the view is attached again, getPaintBit returns a recycled bitmap.
        if (paintBitmap != null && !paintBitmap.isRecycled()) {
            paintBitmap.recycle();
        }
    }

    public void setEraser(boolean eraser) {
        // Takes effect at the next touch-down, since startPath picks the kind of stroke.
        this.eraser = eraser;
    }

    public Bitmap getPaintBit() {
        return paintBitmap;
    }
}
