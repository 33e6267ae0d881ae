/*
 * A DividerItemDecoration for the given orientation that draws the drawable resource drawableId as
 * its divider.
 */
package com.rendalia.screenrecorder.ui.video;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;

/**
 * A list divider drawn with the given drawable.
 */
public class LinearDividerDecoration extends DividerItemDecoration {
    public LinearDividerDecoration(Context context, int orientation, int drawableId) {
        super(context, orientation);
        // Replaces the default divider that the super constructor read from the theme.
        setDrawable(ContextCompat.getDrawable(context, drawableId));
    }
}
