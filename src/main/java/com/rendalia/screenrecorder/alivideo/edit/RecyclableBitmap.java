/*
 * Wraps an ARGB_4444 bitmap in a reference-counted shareable that can be handed back to a recycler
 * for reuse.
 */
package com.rendalia.screenrecorder.alivideo.edit;

import android.graphics.Bitmap;

import com.aliyun.common.buffer.AbstractAtomicShareable;
import com.aliyun.common.buffer.Recycler;

public class RecyclableBitmap extends AbstractAtomicShareable<RecyclableBitmap> {
    public RecyclableBitmap(Recycler<RecyclableBitmap> recycler, int width, int height) {
        super(recycler);
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
    }

    private final Bitmap bitmap;

    @Override
    protected void onLastRef() {
        if (mRecycler != null) {
            mRecycler.recycle(this);
        } else if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public Bitmap getBitmap() {
        accessed = true;
        return bitmap;
    }

    private boolean accessed;
}
