package com.beltavan.editlibrary.editimage.fliter.mosaic;

import android.graphics.Bitmap;

import java.util.Arrays;

public class MosaicFilter {
    /**
     * A pixelated copy of the same size: square blocks of max(8, width / 40) px, each filled with
     * the colour at its centre. Null for null.
     */
    public static Bitmap makeMosaic(Bitmap src) {
        if (src == null) {
            return null;
        }
        int w = src.getWidth(), h = src.getHeight(), block = Math.max(8, w / 40);
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int top = 0; top < h; top += block) {
            int bottom = Math.min(top + block, h);
            for (int left = 0; left < w; left += block) {
                int right = Math.min(left + block, w);
                int color = pixels[(top + bottom) / 2 * w + (left + right) / 2];
                for (int y = top; y < bottom; y++) {
                    Arrays.fill(pixels, y * w + left, y * w + right, color);
                }
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
