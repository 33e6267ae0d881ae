/*
 * Holds bitmap stickers keyed by increasing ids and draws them in insertion order. Touch lets one
 * sticker be selected, dragged, rotated or deleted. ACTION_DOWN tests every sticker against its
 * delete area, then its rotate area, then its rotated bounds, and sets mode. ACTION_MOVE applies
 * the finger's movement since the previous event to the selected sticker, as a move or a rotation
 * depending on mode. ACTION_UP and ACTION_CANCEL return mode to idle, and the selected field and
 * the sticker's own selected flag are always set together.
 */
package com.beltavan.editlibrary.editimage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.beltavan.editlibrary.editimage.utils.GeometryUtil;

import java.util.LinkedHashMap;

public class StickerView extends View {

    private static int stateIdle = 0;
    private static int stateMove = 1;
    private static int stateDelete = 2;
    private static int stateRotate = 3;

    private int mode;//Idle move delete rotate

    /**
     * The sticker hit on the last touch-down; MOVE events act on it.
     */
    private StickerItem selected;

    private float lastX, lastY;
    private int nextId;

    private Paint highlightPaint = new Paint();


    private Paint paint = new Paint();
    private Context context;
    private LinkedHashMap<Integer, StickerItem> stickers = new LinkedHashMap<>();
    private Point tmpPoint = new Point(0, 0);


    public StickerView(Context context) {
        super(context);
        init(context);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.mode = stateIdle;
        highlightPaint.setColor(Color.RED);
        highlightPaint.setAlpha(100);
    }

    public void addSticker(Bitmap bitmap) {
        StickerItem sticker = new StickerItem(getContext());
        sticker.init(bitmap, this);
        if (selected != null) {
            selected.selected = false;
        }

        // Pre-increment makes the first id 1, so every key is positive, which the deletedId > 0
        // check on touch-down relies on to tell a hit from its -1 default.
        stickers.put(++nextId, sticker);
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Iterating the LinkedHashMap in insertion order paints later stickers over earlier ones.
        for (Integer id : stickers.keySet()) {
            StickerItem sticker = stickers.get(id);
            sticker.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);


        int action = event.getAction();
        float curX = event.getX();
        float curY = event.getY();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                int deletedId = -1;
                // Every sticker is tested and a later match overwrites an earlier one, so where
                // areas overlap the sticker drawn on top wins.
                for (Integer id : stickers.keySet()) {
                    StickerItem sticker = stickers.get(id);
                    if (sticker.deleteRect.contains(curX, curY)) {
                        deletedId = id;
                        mode = stateDelete;
                    } else if (sticker.rotateRect.contains(curX, curY)) {
                        if (selected != null) {
                            selected.selected = false;
                        }

                        selected = sticker;
                        selected.selected = true;
                        mode = stateRotate;
                        lastX = curX;
                        lastY = curY;
                        handled = true;
                    } else if (isInSticker(sticker, curX, curY)) {
                        if (selected != null) {
                            selected.selected = false;
                        }

                        selected = sticker;
                        selected.selected = true;
                        mode = stateMove;
                        lastX = curX;
                        lastY = curY;
                        handled = true;
                    }

                }

                // A touch that hit nothing clears the selection, but only while mode is idle; a
                // delete hit leaves handled false but mode non-idle, so it skips this.
                if (!handled) {
                    if (selected != null && mode == stateIdle) {
                        selected.selected = false;
                        selected = null;
                        invalidate();
                    }
                }
                // Removal waits until after the loop so the key set is not changed while it is
                // being iterated.
                if (deletedId > 0 && mode == stateDelete) {
                    stickers.remove(deletedId);
                    mode = stateIdle;
                    invalidate();
                }


                break;
            case MotionEvent.ACTION_MOVE:

                // lastX and lastY are updated after every MOVE, so each call passes only the step
                // since the previous event, not the whole drag. Example: a touch-down at (100,100)
                // followed by moves to (104,103) and then (110,103) gives offsets (4,3) and then
                // (6,0).
                if (mode == stateMove) {
                    float offsetX = curX - lastX;
                    float offsetY = curY - lastY;
                    if (selected != null) {
                        selected.move(offsetX, offsetY);
                        invalidate();
                    }

                    lastX = curX;
                    lastY = curY;
                } else if (mode == stateRotate) {
                    float dx = curX - lastX;
                    float dy = curY - lastY;
                    if (selected != null) {
                        // rotate gets the previous touch point and the step from it; how that
                        // becomes an angle is left to StickerItem.
                        selected.rotate(lastX, lastY, dx, dy);
                        invalidate();
                    }
                    lastX = curX;
                    lastY = curY;
                }

                handled = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Mode goes back to idle, so MOVE events without a fresh DOWN change nothing.
                mode = stateIdle;
                handled = false;
                break;
        }


        return handled;
    }

    /**
     * 判断点触摸点是否在sticker中（sticker可能旋转了，简单判断行不通）
     */
    private boolean isInSticker(StickerItem sticker, float touchX, float touchY) {
        //触摸点以中心点先旋转和之前相反的角度，然后做简单点坐标比较
        tmpPoint.set((int) touchX, (int) touchY);
        // tmpPoint holds int coordinates, so the touch is truncated to whole pixels before the
        // reverse rotation about the sticker's center.
        GeometryUtil.rotatePoint(tmpPoint, sticker.bounds.centerX(), sticker.bounds.centerY(), -sticker.rotation);
        return sticker.bounds.contains(tmpPoint.x, tmpPoint.y);
    }

    /**
     * Returns the live map, not a copy, so changes made by callers show up in drawing and
     * hit-testing after the next invalidate.
     */
    public LinkedHashMap<Integer, StickerItem> getBank() {
        return stickers;
    }

    /**
     * Leaves selected and nextId as they are, so ids for new stickers keep counting up.
     */
    public void clearStickers() {
        this.stickers.clear();
        invalidate();
    }
}
