package com.beltavan.editlibrary.editimage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.beltavan.editlibrary.editimage.utils.GeometryUtil;
import com.rendalia.base.util.DensityUtil;

/**
 * One sticker of a StickerView: a bitmap in bounds, turned by rotation degrees about its centre,
 * with a delete handle on its top-left corner and a rotate handle on its bottom-right one.
 */
public class StickerItem {
    public boolean selected;
    public RectF bounds = new RectF();
    public RectF deleteRect = new RectF();
    public RectF rotateRect = new RectF();
    public float rotation;
    private Bitmap bitmap;
    private final float handle;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StickerItem(Context context) {
        handle = DensityUtil.dp2px(context, 12);
    }

    /**
     * Centres the bitmap in the parent, at most half the parent's width.
     */
    public void init(Bitmap bitmap, View parent) {
        this.bitmap = bitmap;
        float w = Math.min(bitmap.getWidth(), parent.getWidth() / 2f);
        float h = w * bitmap.getHeight() / bitmap.getWidth();
        bounds.set((parent.getWidth() - w) / 2, (parent.getHeight() - h) / 2, (parent.getWidth() + w) / 2, (parent.getHeight() + h) / 2);
        placeHandles();
    }

    public void move(float dx, float dy) {
        bounds.offset(dx, dy);
        placeHandles();
    }

    /**
     * Turns and scales the sticker about its centre as the rotate handle goes from (lastX, lastY)
     * by (dx, dy).
     */
    public void rotate(float lastX, float lastY, float dx, float dy) {
        float cx = bounds.centerX(), cy = bounds.centerY();
        float x0 = lastX - cx, y0 = lastY - cy, x1 = x0 + dx, y1 = y0 + dy;
        if (Math.hypot(x0, y0) == 0 || Math.hypot(x1, y1) == 0) {
            return;
        }
        rotation += (float) Math.toDegrees(Math.atan2(y1, x1) - Math.atan2(y0, x0));
        float scale = (float) (Math.hypot(x1, y1) / Math.hypot(x0, y0));
        float hw = bounds.width() * scale / 2, hh = bounds.height() * scale / 2;
        bounds.set(cx - hw, cy - hh, cx + hw, cy + hh);
        placeHandles();
    }

    private void placeHandles() {
        placeHandle(deleteRect, bounds.left, bounds.top);
        placeHandle(rotateRect, bounds.right, bounds.bottom);
    }

    private void placeHandle(RectF handleRect, float x, float y) {
        Point corner = new Point((int) x, (int) y);
        GeometryUtil.rotatePoint(corner, bounds.centerX(), bounds.centerY(), rotation);
        handleRect.set(corner.x - handle, corner.y - handle, corner.x + handle, corner.y + handle);
    }

    public void draw(Canvas canvas) {
        canvas.save();
        canvas.rotate(rotation, bounds.centerX(), bounds.centerY());
        canvas.drawBitmap(bitmap, null, bounds, null);
        if (selected) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawRect(bounds, paint);
        }
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        canvas.drawOval(deleteRect, paint);
        paint.setColor(Color.BLUE);
        canvas.drawOval(rotateRect, paint);
    }
}
