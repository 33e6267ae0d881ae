package com.beltavan.editlibrary.editimage.fliter.mosaic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.beltavan.editlibrary.editimage.utils.GeometryUtil;
import com.rendalia.base.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Mosaic layer over the image: where the finger goes, the pixelated cover shows. The image is
 * kept at full size and fitted into the view like the image below; strokes are kept in image
 * pixels. Touch is off until setTouch(true).
 */
public class DrawMosaicView extends View {
    private Bitmap base;
    private final List<Path> paths = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int brushWidth;
    private boolean touch;

    public DrawMosaicView(Context context) {
        this(context, null);
    }

    public DrawMosaicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Decodes the file at full size as the base layer. Null if it is no image.
     */
    public Bitmap loadBitmap(String path) {
        base = BitmapFactory.decodeFile(path);
        invalidate();
        return base;
    }

    public void setMosaicResource(Bitmap mosaic) {
        paint.setShader(mosaic == null ? null : new BitmapShader(mosaic, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        invalidate();
    }

    /**
     * The brush width in dp on screen.
     */
    public void setMosaicBrushWidth(int dp) {
        brushWidth = DensityUtil.dp2px(getContext(), dp);
    }

    public void setTouch(boolean touch) {
        this.touch = touch;
    }

    /**
     * Drops the strokes; the image and its cover stay.
     */
    public void reset() {
        paths.clear();
        invalidate();
    }

    public boolean isEdited() {
        return !paths.isEmpty();
    }

    /**
     * A new full-size bitmap: the image with the mosaic where it was painted. Null without an
     * image.
     */
    public Bitmap getMosaicBitmap() {
        if (base == null) {
            return null;
        }
        Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
        drawStrokes(new Canvas(result));
        return result;
    }

    private RectF imageRect() {
        return GeometryUtil.fitCenter(base.getWidth(), base.getHeight(), getWidth(), getHeight());
    }

    /**
     * Draws the strokes in image pixels, as wide as the brush is on screen.
     */
    private void drawStrokes(Canvas canvas) {
        if (paint.getShader() == null) {
            return;
        }
        Paint strokePaint = new Paint(paint);
        strokePaint.setStrokeWidth(brushWidth * base.getWidth() / imageRect().width());
        for (Path path : paths) {
            canvas.drawPath(path, strokePaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (base == null || paths.isEmpty()) {
            return;
        }
        RectF rect = imageRect();
        canvas.save();
        canvas.translate(rect.left, rect.top);
        canvas.scale(rect.width() / base.getWidth(), rect.height() / base.getHeight());
        drawStrokes(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touch || base == null) {
            return false;
        }
        RectF rect = imageRect();
        float x = (event.getX() - rect.left) * base.getWidth() / rect.width();
        float y = (event.getY() - rect.top) * base.getHeight() / rect.height();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Path path = new Path();
            path.moveTo(x, y);
            path.lineTo(x, y);
            paths.add(path);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !paths.isEmpty()) {
            paths.get(paths.size() - 1).lineTo(x, y);
        }
        invalidate();
        return true;
    }
}
