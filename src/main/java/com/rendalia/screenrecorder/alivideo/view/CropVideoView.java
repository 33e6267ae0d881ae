/*
 * Draws a crop rectangle over a letterboxed video frame and lets the user move it or drag its
 * corners, reporting the crop size in video pixels. initCropByVideo fits the video into a given
 * box and keeps the fitted area as imageRect, along with the scale and offset it used. It then
 * starts the crop at half that area, centred. draw shades the area outside the crop, outlines it,
 * draws corner brackets and repositions the four corner hit boxes that onTouchEvent checks on the
 * next press. Moves are clamped inside imageRect; resizes either clamp freely or, when ratio is
 * positive, keep width over height fixed, and getCropRectByVideo undoes the offset and scale.
 */
package com.rendalia.screenrecorder.alivideo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rendalia.base.util.DensityUtil;
import com.rendalia.base.util.VideoInfoUtils;
import com.rendalia.screenrecorder.alivideo.R;

public class CropVideoView extends View {
    /**
     * Drag state: DRAG_NONE between gestures, DRAG_MOVE after a press inside the crop, DRAG_RESIZE
     * after a press on a corner hit box.
     */
    private static final int DRAG_NONE = 1;
    private static final int DRAG_MOVE = 2;
    private static final int DRAG_RESIZE = 3;
    /**
     * Set by any move or resize drag and cleared by resetCrop; callers can also set it directly.
     */
    private boolean haveOperated = false;
    /**
     * In raw pixels, not dp: the side of each corner hit box and the smallest width or height a
     * resize drag may leave.
     */
    private int cornerSize = 46;
    /**
     * This and cornerLength are in dp and converted when painting.
     */
    private int cornerStrokeWidth = 4;
    private int cornerLength = 20;
    /**
     * 1 is top-left, 2 top-right, 3 bottom-left and 4 bottom-right, as returned by findCornerAt.
     */
    private int dragCorner;
    private int dragMode = DRAG_NONE;
    /**
     * Corner hit boxes, recentred on the crop corners at each draw; until the first draw all four
     * sit at the view's top-left.
     */
    private RectF topLeftRect, topRightRect, bottomLeftRect, bottomRightRect;

    private RectF maskTop = new RectF();
    private RectF maskLeft = new RectF();
    private RectF maskRight = new RectF();
    private RectF maskBottom = new RectF();

    private RectF cropRect = new RectF();
    private Rect touchRect = new Rect();
    private Paint maskPaint, borderPaint, cornerPaint;


    /**
     * Area covered by the fitted video, in view coordinates; the crop is kept inside it.
     */
    private RectF imageRect = new RectF();
    /**
     * The crop as it was before the current drag step, restored when a resize breaks a limit.
     */
    private RectF lastCropRect = new RectF();
    /**
     * Width over height for the crop; any negative value, including the default, leaves resizing
     * free.
     */
    private float ratio = -1f;
    private boolean touchEnabled = true;
    /**
     * View pixels per video pixel, set by initCropByVideo.
     */
    private float scale = 1f;
    private OnCropChangeListener cropChangeListener;
    private Context context;
    private float lastX, lastY;
    /**
     * Letterbox margins of the fitted video inside the box passed to initCropByVideo.
     */
    private float offsetX, offsetY;

    public CropVideoView(Context context) {
        super(context);
        init(context);
    }

    public CropVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CropVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public OnCropChangeListener getOnCropChangeListener() {
        return cropChangeListener;
    }

    public void setOnCropChangeListener(OnCropChangeListener listener) {
        cropChangeListener = listener;
    }

    public boolean isHaveOperated() {
        return haveOperated;
    }

    public void setHaveOperated(boolean haveOperated) {
        this.haveOperated = haveOperated;
    }

    private void init(Context context) {
        this.context = context;
        maskPaint = new Paint();
        maskPaint.setColor(Color.parseColor("#66000000"));

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(DensityUtil.dp2px(context, 1));//边框
        borderPaint.setColor(context.getResources().getColor(R.color.baseSecondColorAccent));

        cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(DensityUtil.dp2px(context, cornerStrokeWidth));//边框的四个角
        cornerPaint.setColor(context.getResources().getColor(R.color.baseSecondColorAccent));

        touchRect.set(0, 0, dpToPx(30), dpToPx(30));

        topLeftRect = new RectF(0, 0, cornerSize, cornerSize);
        topRightRect = new RectF(topLeftRect);
        bottomLeftRect = new RectF(topLeftRect);
        bottomRightRect = new RectF(topLeftRect);
    }

    /**
     * When false, onTouchEvent returns false without calling super, so touches pass through.
     */
    public void setTouch(boolean enable) {
        this.touchEnabled = enable;
    }

    /**
     * Fits the video into width × height while keeping its aspect ratio. E.g. a 1920×1080 video in
     * a 1080×1080 box: 1.0 is not above 1.78, so width is 1080, height is (int)(1080 / 1.78) = 607
     * and scale is 1080 / 1920 = 0.5625; offsetY is (1080 − 607) / 2 = 236 by integer division,
     * and offsetX is 0.
     */
    public void initCropByVideo(String path, int width, int height) {
        int[] videoInfo = VideoInfoUtils.getVideoInfo(path);
        int videoWidth = videoInfo[0];
        int videoHeight = videoInfo[1];
        int viewWidth;
        int viewHeight;
        if ((float) width / height > (float) videoWidth / videoHeight) {
            viewHeight = height;
            viewWidth = (int) (((float) videoWidth / videoHeight) * height);

            scale = (float) height / videoHeight;
        } else {
            viewWidth = width;
            viewHeight = (int) ((float) width / ((float) videoWidth / videoHeight));
            scale = (float) width / videoWidth;
        }
        //先更新offset
        RectF rectF = new RectF((width - viewWidth) / 2, (height - viewHeight) / 2, viewWidth + (width - viewWidth) / 2, viewHeight + (height - viewHeight) / 2);
        offsetX = (width - viewWidth) / 2;
        offsetY = (height - viewHeight) / 2;
        // scale is already set here, so the size that setCropRect reports to the listener is in
        // video pixels.
        setCropRect(rectF);
    }

    public RectF getCropRectByVideo() {
        // Reverses the fit by subtracting the margin and dividing by scale: with scale 0.5625 and
        // offsetY 236, a view top of 388 maps to (388 − 236) / 0.5625 ≈ 270.2 video pixels.
        return new RectF((cropRect.left - offsetX) / scale, (cropRect.top - offsetY) / scale, (cropRect.right - offsetX) / scale, (cropRect.bottom - offsetY) / scale);
    }

    public void setCropRect(RectF rect) {
        // A null rect leaves the view unchanged.
        if (rect == null) {
            return;
        }

        imageRect.set(rect);
        cropRect.set(rect);
        // The crop starts at half the image's width and height, around the same centre.
        scale(cropRect, 0.5f);
        invalidate();

        notifyCropChanged();
    }

    /**
     * Unlike setCropRect, this keeps the current imageRect and does not call the listener.
     */
    public void resetCrop() {
        cropRect.set(imageRect);
        scale(cropRect, 0.5f);
        haveOperated = false;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final int w = getWidth();
        final int h = getHeight();
        // Nothing is painted before the view has a size.
        if (w <= 0 || h <= 0) {
            return;
        }

        // Four shaded bands surround the crop, bounded by imageRect above and at the sides. The
        // right band ends at w − imageRect.left, which equals imageRect.right when the image is
        // centred horizontally, and the bottom band runs to the view's bottom.
        maskTop.set(imageRect.left, imageRect.top, imageRect.right, cropRect.top);
        maskLeft.set(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom);
        maskRight.set(cropRect.right, cropRect.top, w - imageRect.left, cropRect.bottom);
        maskBottom.set(imageRect.left, cropRect.bottom, imageRect.right, h);
        canvas.drawRect(maskTop, maskPaint);
        canvas.drawRect(maskLeft, maskPaint);
        canvas.drawRect(maskRight, maskPaint);
        canvas.drawRect(maskBottom, maskPaint);

        /**
         * crop area border
         */
        canvas.drawRect(cropRect, borderPaint);


        /**
         * corner
         */
        final int halfSize = cornerSize >> 1;

        // The hit boxes are recomputed here, so findCornerAt sees the corners as of the last draw.
        topLeftRect.set(cropRect.left - halfSize, cropRect.top - halfSize, cropRect.left + halfSize, cropRect.top
        + halfSize);
        topRightRect.set(cropRect.right - halfSize, cropRect.top - halfSize, cropRect.right + halfSize, cropRect.top
        + halfSize);
        bottomLeftRect.set(cropRect.left - halfSize, cropRect.bottom - halfSize, cropRect.left + halfSize,
            cropRect.bottom + halfSize);
        bottomRightRect.set(cropRect.right - halfSize, cropRect.bottom - halfSize, cropRect.right + halfSize,
            cropRect.bottom + halfSize);
        //画四个角
        float offset = dpToPx(cornerStrokeWidth) / 2;
        float length = dpToPx(cornerLength);
        float left = cropRect.left, bottom = cropRect.bottom, right = cropRect.right;

        // Each corner is an L of two lines, length long, shifted outward by half the stroke so the
        // bracket sits just outside the border line.
        canvas.drawLine(left - offset, bottom, left - offset, bottom - length, cornerPaint);
        canvas.drawLine(left - 2 * offset, bottom + offset, left + length, bottom + offset, cornerPaint);

        canvas.drawLine(right, bottom + offset, right - length, bottom + offset, cornerPaint);
        canvas.drawLine(right + offset, bottom + 2 * offset, right + offset, bottom - length, cornerPaint);

        float top = cropRect.top;
        canvas.drawLine(left - offset, top, left - offset, top + length, cornerPaint);
        canvas.drawLine(left - 2 * offset, top - offset, left + length, top - offset, cornerPaint);

        canvas.drawLine(right, top - offset, right - length, top - offset, cornerPaint);
        canvas.drawLine(right + offset, top - 2 * offset, right + offset, top + length, cornerPaint);
    }

    private int dpToPx(int dp) {
        return DensityUtil.dp2px(context, dp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!touchEnabled) {
            return false;
        }

        // super still handles the event, but the result is forced to true on a press that starts a
        // drag, so the following MOVE and UP events arrive.
        boolean ret = super.onTouchEvent(ev);
        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Corners are tested before the body, so a press on a corner box that also lies
                // inside the crop resizes instead of moving.
                int corner = findCornerAt(x, y);
                if (corner > 0) {
                    dragCorner = corner;
                    dragMode = DRAG_RESIZE;
                    ret = true;
                } else if (cropRect.contains(x, y)) {
                    dragMode = DRAG_MOVE;
                    ret = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = DRAG_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                switch (dragMode) {
                    case DRAG_MOVE:
                        float dx = x - lastX;
                        float dy = y - lastY;
                        moveCropRect(dx, dy);
                        haveOperated = true;
                        break;
                    case DRAG_RESIZE:
                        resizeCropRect(x, y);
                        haveOperated = true;
                }
                break;
        }

        // Stored after every event, including DOWN, so the first MOVE's delta is measured from the
        // press point.
        lastX = x;
        lastY = y;

        return ret;
    }

    /**
     * Shifts the crop by the finger delta, then pushes back any side that left imageRect. E.g.
     * with imageRect.left 0 and a crop left of −12 after the move, shift is 12 and the crop moves
     * right by 12; the size stays the same and the listener is not called.
     */
    private void moveCropRect(float dx, float dy) {
        lastCropRect.set(cropRect);
        translate(cropRect, dx, dy);

        float shift;
        if ((shift = imageRect.left - cropRect.left) > 0)
            translate(cropRect, shift, 0);

        if ((shift = imageRect.right - cropRect.right) < 0)
            translate(cropRect, shift, 0);

        if ((shift = imageRect.top - cropRect.top) > 0)
            translate(cropRect, 0, shift);

        if ((shift = imageRect.bottom - cropRect.bottom) < 0)
            translate(cropRect, 0, shift);

        invalidate();
    }

    private static final void translate(RectF r, float dx, float dy) {
        r.left += dx;
        r.right += dx;
        r.top += dy;
        r.bottom += dy;
    }

    private void resizeCropRect(float x, float y) {
        lastCropRect.set(cropRect);

        // The dragged corner follows the finger while the opposite corner stays put.
        switch (dragCorner) {
            case 1:
                cropRect.left = x;
                cropRect.top = y;
                break;
            case 2:
                cropRect.right = x;
                cropRect.top = y;
                break;
            case 3:
                cropRect.left = x;
                cropRect.bottom = y;
                break;
            case 4:
                cropRect.right = x;
                cropRect.bottom = y;
        }
        // In free mode, clampCropRect decides which of the new edges survive.
        if (ratio < 0) {
            clampCropRect();
            invalidate();
        } else {
            // The dragged edge follows the width and the opposite edge stays put.
            switch (dragCorner) {
                case 3:
                case 4:
                    // E.g. with ratio 1.5 and width 300 the height becomes 200, so in this mode
                    // the finger's y has no effect.
                    cropRect.bottom = cropRect.top + (cropRect.right - cropRect.left) / ratio;
                    break;
                case 1:
                case 2:
                    cropRect.top = cropRect.bottom - (cropRect.right - cropRect.left) / ratio;
            }

            // If the result leaves imageRect or drops below cornerSize on either side, the whole
            // step is undone instead of clipped.
            if (cropRect.left < imageRect.left || cropRect.right > imageRect.right
                || cropRect.top < imageRect.top || cropRect.bottom > imageRect.bottom
                || cropRect.width() < cornerSize || cropRect.height() < cornerSize)
                cropRect.set(lastCropRect);
            invalidate();
        }
        // Called after every resize step, even a step that was undone.
        notifyCropChanged();
    }

    private void notifyCropChanged() {
        if (cropChangeListener != null) {
            // The size is in video pixels and truncated: 540 view pixels at scale 0.5625 reports
            // 960.
            int width = (int) ((cropRect.right - cropRect.left) / scale);
            int height = (int) ((cropRect.bottom - cropRect.top) / scale);
            cropChangeListener.onCropChanged(width, height);
        }
    }

    private void clampCropRect() {
        // A pair of sides that would shrink below cornerSize goes back to its previous position,
        // and each edge is then clipped to imageRect.
        if (cropRect.width() < cornerSize) {
            cropRect.left = lastCropRect.left;
            cropRect.right = lastCropRect.right;
        }

        if (cropRect.height() < cornerSize) {
            cropRect.top = lastCropRect.top;
            cropRect.bottom = lastCropRect.bottom;
        }

        if (cropRect.left < imageRect.left)
            cropRect.left = imageRect.left;

        if (cropRect.right > imageRect.right)
            cropRect.right = imageRect.right;

        if (cropRect.top < imageRect.top)
            cropRect.top = imageRect.top;

        if (cropRect.bottom > imageRect.bottom) {
            cropRect.bottom = imageRect.bottom;
        }
    }

    private int findCornerAt(float x, float y) {
        // Boxes are checked in order from 1 to 4 and the first hit wins; −1 means the press is on
        // no corner.
        if (topLeftRect.contains(x, y)) {
            return 1;
        } else if (topRightRect.contains(x, y)) {
            return 2;
        } else if (bottomLeftRect.contains(x, y)) {
            return 3;
        } else if (bottomRightRect.contains(x, y)) {
            return 4;
        } else {
            return -1;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public RectF getCropRect() {
        // A copy, so callers can't move the crop through it.
        return new RectF(cropRect);
    }

    public RectF getImageCropRect() {
        // A copy of cropRect in coordinates relative to imageRect; the view's own rect is kept.
        RectF rect = new RectF(cropRect);
        rect.offset(-imageRect.left, -imageRect.top);
        return rect;
    }

    public RectF getImageRect() {
        // Returns the view's own instance, not a copy, so changing it changes the bounds the crop
        // is clamped to.
        return imageRect;
    }

    /**
     * Scales the rect about its centre: with factor 0.5 and width 540, diffX is −270, so each side
     * moves in by 135 and the width becomes 270.
     */
    static private void scale(RectF rect, float sX, float sY) {
        final float width = rect.width();
        final float height = rect.height();
        final float diffX = sX * width - width;
        final float diffY = sY * height - height;
        final float halfDiffX = diffX / 2;
        final float halfDiffY = diffY / 2;
        rect.left -= halfDiffX;
        rect.top -= halfDiffY;
        rect.right += halfDiffX;
        rect.bottom += halfDiffY;
    }

    static private void scale(RectF rect, float scale) {
        scale(rect, scale, scale);
    }

    public float getRatio() {
        return ratio;
    }

    /**
     * Read only during resize drags; the current crop is neither adjusted nor redrawn when the
     * ratio changes.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    /**
     * Receives the crop's width and height in video pixels, truncated to whole numbers.
     */
    public interface OnCropChangeListener {
        void onCropChanged(int width, int height);
    }
}
