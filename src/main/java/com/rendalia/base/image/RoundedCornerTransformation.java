/*
 * Glide bitmap transformation that draws each bitmap into a new bitmap of the same size with
 * rounded corners, using a radius fixed at construction; getId feeds Glide's cache key, so
 * different radii are cached apart.
 */
package com.rendalia.base.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * 圆角图片转换
 */
public class RoundedCornerTransformation extends BitmapTransformation {
    private float radius;

    public RoundedCornerTransformation(Context context, int dp) {
        super(context);
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Converts dp to pixels with the system display density, not the given context's; for
        // example, 8 dp at density 2.0 gives a radius of 16 px.
        radius = metrics.density * dp;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // outWidth and outHeight are ignored, so the output keeps the input's size.
        return toRoundedBitmap(pool, toTransform);
    }

    private Bitmap toRoundedBitmap(BitmapPool pool, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap result = pool.get(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            // Falls back to a new bitmap of the same size when pool.get yields null.
            result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // The shader paints the source pixels, and only the area inside the rounded rectangle is
        // drawn with it.
        paint.setShader(new BitmapShader(bitmap, BitmapShader.TileMode.CLAMP,
                BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        // 圆角
        RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(rectF, radius, radius, paint);
        return result;
    }

    @Override
    public String getId() {
        // With a radius of 16.0 the id is the class name followed by 16, so radii that round to
        // the same integer share cached results.
        return getClass().getName() + Math.round(radius);
    }
}
