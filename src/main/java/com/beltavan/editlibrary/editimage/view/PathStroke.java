/*
 * Records one freehand stroke as a Path that starts at a point and grows through addPoint. It
 * draws the path with round joins and caps, either in its color or, as an eraser, by clearing the
 * pixels it covers.
 */
package com.beltavan.editlibrary.editimage.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

class PathStroke extends Stroke {

    private boolean eraser = false;
    private int strokeWidth = 1;
    private Path path = new Path();

    PathStroke() {
        super();
    }

    PathStroke(float x, float y, int width, int color, boolean eraser) {
        super(color);
        strokeWidth = width;
        this.eraser = eraser;
        // Moving to a point and drawing a line to that same point gives a zero-length segment,
        // which round caps render as a dot for a tap.
        path.moveTo(x, y);
        path.lineTo(x, y);
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        if (eraser) {
            paint.setAlpha(0);
            // DST_IN scales the destination by the source alpha, so alpha 0 clears everything the
            // stroke covers.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(eraser ? Color.TRANSPARENT : color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawPath(path, paint);

    }

    public void addPoint(float x, float y) {
        path.lineTo(x, y);
    }
}
