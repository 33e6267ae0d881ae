/*
 * Gives WheelView its items: index i shows minValue + i as a zero-padded two-digit number followed
 * by the label, and every item uses the same colour and text size.
 */
package com.rendalia.base.widget.wheelview.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import java.util.Locale;

/** The numbers minValue..maxValue, two digits each, followed by the label. */
public class NumericWheelAdapter {
    private final Context context;
    private final int minValue;
    private final int maxValue;
    private String label = "";
    private int textColor = Color.BLACK;
    private float textSizePx;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this.context = context;
        this.minValue = minValue;
        this.maxValue = maxValue;
        setTextSize(18);
    }

    public int getItemsCount() {
        // With maxValue below minValue the count is 0, which WheelView treats as an empty wheel;
        // 0..23 gives 24 items.
        return Math.max(0, maxValue - minValue + 1);
    }

    public CharSequence getItemText(int index) {
        // For example, minValue 1 and index 4 give "05"; values with three or more digits print in
        // full.
        return String.format(Locale.US, "%02d", minValue + index);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getTextColor() {
        return textColor;
    }

    /** A colour value, not a resource id. */
    public void setTextColor(int color) {
        this.textColor = color;
    }

    public float getTextSizePx() {
        return textSizePx;
    }

    public void setTextSize(int sp) {
        // Converted to pixels once, with the display metrics at that moment; the constructor sets
        // 18 sp.
        textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
