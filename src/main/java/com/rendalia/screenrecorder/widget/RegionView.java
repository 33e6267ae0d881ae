/*
 * Shows one stitch image scaled to its width and lets the user drag the trimmable edges of its
 * kept area. setPath decodes the image and requests layout, and onMeasure picks a height that
 * keeps the bitmap's aspect ratio. onLayout reports the view-to-image scale, so the caller can map
 * the crop back to image pixels. During a drag, each move clamps the edge, stores the crop and
 * reports a copy; each lift or cancel appends a Region to the history list and reports the list.
 * The listener has to be set before edit mode takes touches, since the drag steps call it
 * directly.
 */
package com.rendalia.screenrecorder.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.beltavan.editlibrary.editimage.util.BitmapIo;
import com.rendalia.base.util.DensityUtil;
import com.rendalia.base.util.DeviceUtils;
import com.rendalia.base.util.ImageUtils;
import com.rendalia.screenrecorder.model.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * One image of the stitch list, drawn at the view's width. The kept part (the crop rect, in view
 * pixels; null keeps all) is drawn plain and the trimmed rest dimmed. In edit mode the trimmable
 * edges are dragged: mode 1 (first image) its bottom, mode 2 (last image) its top, mode 0 both.
 */
public class RegionView extends View {
    /**
     * Values for dragEdge; 0 means no edge is held.
     */
    private static final int TOP = 1, BOTTOM = 2;
    private Bitmap bitmap;
    private String path;
    private int imageWidth;
    /**
     * In view pixels; when it is null, kept() returns the full view bounds.
     */
    private RectF cropRect;
    private List<Region> history = new ArrayList<>();
    private Listener listener;
    /**
     * 1 locks the top edge, 2 locks the bottom edge, and 0 leaves both draggable.
     */
    private int mode;
    private boolean edit;
    private int dragEdge;
    private final Paint dimPaint = new Paint();
    private final Paint edgePaint = new Paint();
    /**
     * How close in pixels a touch must be to an edge to grab it: 20 dp.
     */
    private final float slop;
    /**
     * The smallest kept height a drag can leave: 48 dp.
     */
    private final float minHeight;

    public RegionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = DensityUtil.dp2px(context, 20);
        minHeight = DensityUtil.dp2px(context, 48);
        dimPaint.setColor(0x99000000);
        edgePaint.setColor(0xFF1E88E5);
        edgePaint.setStrokeWidth(DensityUtil.dp2px(context, 3));
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
        invalidate();
    }

    /**
     * Loads the image sampled to about the screen width, unless it is already shown.
     */
    public void setPath(String path) {
        // Skips decoding when the path is unchanged, but still requests layout below.
        if (!path.equals(this.path)) {
            this.path = path;
            Integer[] size = ImageUtils.getImageSize(path);
            // imageWidth comes from the file's size, not the decoded bitmap, so the scale reported
            // in onLayout is against the full image.
            bitmap = size == null ? null : BitmapIo.decodeSampled(path, DeviceUtils.getScreenWidth(getContext()), 1);
            imageWidth = bitmap == null ? 0 : size[0];
        }
        requestLayout();
    }

    public void setCropRectF(RectF rect) {
        // Copies the rect, so later drags leave the caller's object unchanged.
        cropRect = rect == null ? null : new RectF(rect);
        invalidate();
    }

    public void setHistoryActions(List<Region> regions) {
        // The list is stored as given, so drags append to the caller's list.
        history = regions == null ? new ArrayList<Region>() : regions;
    }

    public void setOnRegionViewListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Brings this image's lower seam into view once it is laid out.
     */
    public void focusEditRegion(int editPosition) {
        // Posted so it runs after the pending layout, when getHeight and kept() reflect the new
        // size.
        post(new Runnable() {
            @Override
            public void run() {
                RectF kept = kept();
                // Asks the parent to scroll into view a strip, slop high, that ends at the kept
                // bottom.
                requestRectangleOnScreen(new Rect(0, (int) (kept.bottom - slop), getWidth(), (int) kept.bottom));
            }
        });
    }

    private RectF kept() {
        // Returns the live cropRect when one is set, so changing the result changes the crop.
        return cropRect != null ? cropRect : new RectF(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height keeps the bitmap's ratio at the given width; e.g. width 540 with a 1080 by
        // 2400 bitmap gives 1200. Without a bitmap the height is 0.
        setMeasuredDimension(width, bitmap == null ? 0 : Math.round(width * bitmap.getHeight() / (float) bitmap.getWidth()));
    }

    /**
     * Tells view pixels per image pixel, which turns the crop rect back into image pixels.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (listener != null && imageWidth > 0) {
            // E.g. a view 540 wide over a 1080-pixel image reports 0.5, so a crop top of 100 maps
            // to image row 200.
            listener.onScaleChanged(getWidth() / (float) imageWidth);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        // Scales the whole bitmap to the view, then dims the parts above kept.top and below
        // kept.bottom.
        canvas.drawBitmap(bitmap, null, new RectF(0, 0, getWidth(), getHeight()), null);
        RectF kept = kept();
        canvas.drawRect(0, 0, getWidth(), kept.top, dimPaint);
        canvas.drawRect(0, kept.bottom, getWidth(), getHeight(), dimPaint);
        // Mode 1 draws no top line and mode 2 no bottom line, matching the edges onTouchEvent lets
        // a drag take.
        if (edit && mode != 1) {
            canvas.drawLine(0, kept.top, getWidth(), kept.top, edgePaint);
        }
        if (edit && mode != 2) {
            canvas.drawLine(0, kept.bottom, getWidth(), kept.bottom, edgePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!edit || bitmap == null) {
            return super.onTouchEvent(event);
        }
        RectF kept = kept();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // When a touch is within slop of both edges, which happens when the kept area is
                // shorter than twice slop, the top edge wins.
                dragEdge = mode != 1 && Math.abs(y - kept.top) < slop ? TOP
                        : mode != 2 && Math.abs(y - kept.bottom) < slop ? BOTTOM : 0;
                // While an edge is held, the parent list must not take the gesture as a scroll. A
                // down away from both edges is declined, so the list can scroll.
                getParent().requestDisallowInterceptTouchEvent(dragEdge != 0);
                return dragEdge != 0;
            case MotionEvent.ACTION_MOVE:
                if (dragEdge == TOP) {
                    // Keeps the top inside the view and at least minHeight above the bottom.
                    kept.top = Math.max(0, Math.min(y, kept.bottom - minHeight));
                } else {
                    // Any drag not on the top edge moves the bottom, which stays inside the view
                    // and at least minHeight below the top.
                    kept.bottom = Math.min(getHeight(), Math.max(y, kept.top + minHeight));
                }
                // kept() may have returned a new full-bounds rect, so the result is stored as the
                // crop here.
                cropRect = kept;
                listener.onCropRectChanged(new RectF(kept));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Each record holds a copy of the rect, the edge that moved and a one-based step
                // number.
                history.add(new Region(new RectF(kept), dragEdge, history.size() + 1));
                listener.onHistoryActionsChanged(history);
                return true;
        }
        return true;
    }

    public interface Listener {
        void onCropRectChanged(RectF rect);

        void onHistoryActionsChanged(List<Region> histories);

        void onScaleChanged(float scale);
    }
}
