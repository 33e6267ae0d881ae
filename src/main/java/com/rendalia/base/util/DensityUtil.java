/*
 * Converts dp to pixels by display density.
 */
package com.rendalia.base.util;

import android.content.Context;

public class DensityUtil {
    /**
     * Rounds to the nearest pixel.
     */
    public static int dp2px(Context context, float dp) {
        // Example: 20 dp at density 2.75 gives 55.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
