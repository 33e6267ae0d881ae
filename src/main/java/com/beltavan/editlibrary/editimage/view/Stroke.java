/*
 * Base for canvas strokes: a public color, white unless a constructor sets it, plus an abstract
 * draw.
 */
package com.beltavan.editlibrary.editimage.view;

import android.graphics.Canvas;
import android.graphics.Color;

abstract class Stroke {
    public int color = Color.WHITE;

    Stroke() {
    }

    Stroke(int color) {
        this.color = color;
    }

    public abstract void draw(Canvas canvas);
}
