/*
 * Draws eight colour dots in equal cells across its width, with the selected dot at full size and
 * the rest smaller. Each finger lift selects the cell under the touch, redraws, and passes the
 * colour and its six-digit hex text to the listener.
 */
package com.rendalia.screenrecorder.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of paint colours; a tap picks the one under the finger and reports it.
 */
public class ColorPickerView extends View {
    private static final int[] COLORS = {Color.RED, 0xFFFF9800, Color.YELLOW, Color.GREEN,
            Color.BLUE, 0xFF9C27B0, Color.WHITE, Color.BLACK};

    public interface OnColorListener {
        void onColor(int color, String hex);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorListener listener;
    /**
     * Index into COLORS; it starts at 0, so the first colour shows as selected before any tap.
     */
    private int selected;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorListener(OnColorListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) COLORS.length;
        // The radius fits the smaller of cell width and view height, and unselected dots are drawn
        // at 70 percent of it.
        float radius = Math.min(cell, getHeight()) / 2f;
        for (int i = 0; i < COLORS.length; i++) {
            paint.setColor(COLORS[i]);
            canvas.drawCircle(cell * i + cell / 2f, getHeight() / 2f, i == selected ? radius : radius * 0.7f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Maps x to a cell; e.g. a width of 800 gives cells of 100, so x 350 is index 3. A
            // lift past either side gives an out-of-range index, which the next line clamps.
            int index = (int) (event.getX() * COLORS.length / getWidth());
            selected = Math.max(0, Math.min(COLORS.length - 1, index));
            invalidate();
            if (listener != null) {
                // The mask drops the alpha byte, so opaque red gives #FF0000.
                listener.onColor(COLORS[selected], String.format("#%06X", COLORS[selected] & 0xFFFFFF));
            }
        }
        // Returns true for every event so the view keeps getting the gesture up to ACTION_UP.
        return true;
    }
}
