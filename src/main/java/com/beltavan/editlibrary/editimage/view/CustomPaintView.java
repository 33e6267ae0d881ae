package com.beltavan.editlibrary.editimage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.beltavan.editlibrary.editimage.utils.GeometryUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Brush layer over the image. Strokes are drawn onto a transparent bitmap of the image's size,
 * which is fitted into the view like the image below. Touch is off until setTouch(true).
 */
public class CustomPaintView extends View {
    private final List<PathStroke> strokes = new ArrayList<>();
    private Bitmap paintBit;
    private Canvas paintCanvas;
    private int color = Color.RED;
    private float width = 10f;
    private boolean touch;

    public CustomPaintView(Context context) {
        super(context);
    }

    public CustomPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * The stroke width in image pixels.
     */
    public void setWidth(float width) {
        this.width = width;
    }

    /**
     * Starts an empty layer of w x h image pixels.
     */
    public void initPaintBitmap(int w, int h) {
        paintBit = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        paintCanvas = new Canvas(paintBit);
        strokes.clear();
        invalidate();
    }

    public void setTouch(boolean touch) {
        this.touch = touch;
    }

    public void reset() {
        strokes.clear();
        if (paintBit != null) {
            paintBit.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    public boolean isEdited() {
        return !strokes.isEmpty();
    }

    /**
     * The strokes alone, on a transparent bitmap of the image's size.
     */
    public Bitmap getPaintBit() {
        return paintBit;
    }

    private RectF imageRect() {
        return GeometryUtil.fitCenter(paintBit.getWidth(), paintBit.getHeight(), getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (paintBit != null) {
            canvas.drawBitmap(paintBit, null, imageRect(), null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touch || paintBit == null) {
            return false;
        }
        RectF rect = imageRect();
        float x = (event.getX() - rect.left) * paintBit.getWidth() / rect.width();
        float y = (event.getY() - rect.top) * paintBit.getHeight() / rect.height();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            strokes.add(new PathStroke(x, y, (int) width, color, false));
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !strokes.isEmpty()) {
            strokes.get(strokes.size() - 1).addPoint(x, y);
        }
        paintBit.eraseColor(Color.TRANSPARENT);
        for (PathStroke stroke : strokes) {
            stroke.draw(paintCanvas);
        }
        invalidate();
        return true;
    }
}
