/*
 * Extends the support library's RecyclerView divider so the caller passes a drawable resource id
 * instead of a Drawable.
 */
package com.rendalia.screenrecorder.alivideo.decoration;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;

/** The support library's divider, drawn with the given drawable. */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {
    public DividerItemDecoration(Context context, int orientation, @DrawableRes int drawableId) {
        super(context, orientation);
        // Replaces the theme's default divider; the orientation given to super still decides
        // whether rows or columns get it.
        setDrawable(ContextCompat.getDrawable(context, drawableId));
    }
}
