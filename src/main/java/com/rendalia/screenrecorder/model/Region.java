/*
 * Holds a rectangle with an index and a count, all set once by the constructor and exposed only
 * through getters.
 */
package com.rendalia.screenrecorder.model;

import android.graphics.RectF;

public class Region {
    /**
     * 坐标
     */
    private RectF bounds;
    /**
     * The constructor always overwrites these -1 initializers.
     */
    private int index = -1;
    private int count = -1;

    public Region(RectF bounds, int index, int count) {
        this.bounds = bounds;
        this.index = index;
        this.count = count;
    }

    public RectF getBounds() {
        return bounds;
    }

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }
}
