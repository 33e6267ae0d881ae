/*
 * Draws a numeric wheel whose adapter supplies the item count, text, label, colour and text size;
 * each row is twice the text size tall. A drag adds finger movement to a pixel offset, and each
 * full row of offset moves the current item one step through setCurrentItem, which notifies the
 * change listeners. Scroll listeners mark the start and end of the drag. On release the offset
 * that is left is dropped, so the current item snaps back to the middle.
 */
package com.rendalia.base.widget.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rendalia.base.widget.wheelview.adapters.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of items: the current one in the middle, two more above and below. Dragging
 * moves the current item one step per row; a cyclic wheel wraps around at its ends.
 */
public class WheelView extends View {
    /**
     * Rows shown on each side of the current one, so the wheel is 2 * 2 + 1 = 5 rows tall.
     */
    private static final int VISIBLE_ABOVE = 2;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint();
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private NumericWheelAdapter adapter;
    private boolean drawShadows = true;
    private boolean cyclic;
    private int currentItem;
    private float lastY;
    /**
     * Pixel offset not yet turned into item steps; after each move its size stays below one row,
     * and every row is drawn shifted by it.
     */
    private float dragged;
    /**
     * True from the first move of a drag until UP or CANCEL, so onScrollingStarted fires once per
     * drag.
     */
    private boolean scrolling;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        shadowPaint.setColor(Color.argb(0x66, 0xFF, 0xFF, 0xFF));
    }

    public void setDrawShadows(boolean drawShadows) {
        this.drawShadows = drawShadows;
        invalidate();
    }

    public void setViewAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        // Resets to the first item without notifying the change listeners.
        currentItem = 0;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Out-of-range indexes wrap on a cyclic wheel and are ignored otherwise. */
    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) {
            return;
        }
        if (cyclic) {
            // Wraps on both sides; with 12 items, -1 gives ((-1 % 12) + 12) % 12 = 11 and 13 gives
            // 1.
            index = ((index % count) + count) % count;
        } else if (index < 0 || index >= count) {
            return;
        }
        // Setting the current index again notifies no one.
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            invalidate();
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private float rowHeight() {
        // Falls back to a 40 px text size without an adapter; for example, 18 sp at a scale of 2
        // gives 36 px text, 72 px rows and a 360 px wheel.
        return (adapter == null ? 40 : adapter.getTextSizePx()) * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize lets an exact or smaller parent size win over the five-row height.
        int height = (int) (rowHeight() * (2 * VISIBLE_ABOVE + 1));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        float row = rowHeight();
        float centerY = getHeight() / 2f;
        textPaint.setColor(adapter.getTextColor());
        textPaint.setTextSize(adapter.getTextSizePx());
        for (int offset = -VISIBLE_ABOVE; offset <= VISIBLE_ABOVE; offset++) {
            int index = currentItem + offset;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            // Subtracting half of ascent plus descent centres the glyphs on the row's centre line;
            // adding dragged moves every row with the finger.
            float y = centerY + offset * row + dragged - (textPaint.ascent() + textPaint.descent()) / 2;
            canvas.drawText(adapter.getItemText(index) + adapter.getLabel(), getWidth() / 2f, y, textPaint);
        }
        // The two bands cover everything except the middle row of height row, which marks the
        // current item.
        if (drawShadows) {
            canvas.drawRect(0, 0, getWidth(), centerY - row / 2, shadowPaint);
            canvas.drawRect(0, centerY + row / 2, getWidth(), getHeight(), shadowPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!scrolling) {
                    scrolling = true;
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingStarted(this);
                    }
                }
                dragged += event.getY() - lastY;
                lastY = event.getY();
                float row = rowHeight();
                // Dragging down (positive offset) steps back one item per row; with rows of 72 px,
                // an offset of 150 gives two steps back and leaves 6. At an end of a non-cyclic
                // wheel the step is ignored but the offset is still used up.
                while (Math.abs(dragged) >= row) {
                    int step = dragged > 0 ? -1 : 1;
                    dragged += step * row;
                    setCurrentItem(currentItem + step);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // There is no fling or settle animation; release drops any partial offset at once.
                dragged = 0;
                invalidate();
                if (scrolling) {
                    scrolling = false;
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingFinished(this);
                    }
                }
                return true;
            default:
                // Other actions, such as a second pointer, are not consumed.
                return false;
        }
    }
}
