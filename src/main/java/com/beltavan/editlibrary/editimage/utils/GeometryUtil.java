package com.beltavan.editlibrary.editimage.utils;

import android.graphics.Point;
import android.graphics.RectF;

public class GeometryUtil {
    /**
     * Turns p in place by degrees (clockwise on screen) about (cx, cy), rounded to whole pixels.
     */
    public static void rotatePoint(Point p, float cx, float cy, float degrees) {
        double rad = Math.toRadians(degrees);
        double dx = p.x - cx, dy = p.y - cy;
        p.set((int) Math.round(cx + dx * Math.cos(rad) - dy * Math.sin(rad)),
                (int) Math.round(cy + dx * Math.sin(rad) + dy * Math.cos(rad)));
    }

    /**
     * Where a w x h image lands in a vw x vh view when scaled to fit and centred, as an image view
     * shows it fitted to the screen.
     */
    public static RectF fitCenter(int w, int h, int vw, int vh) {
        float scale = Math.min(vw / (float) w, vh / (float) h);
        float dw = w * scale, dh = h * scale;
        return new RectF((vw - dw) / 2, (vh - dh) / 2, (vw + dw) / 2, (vh + dh) / 2);
    }
}
