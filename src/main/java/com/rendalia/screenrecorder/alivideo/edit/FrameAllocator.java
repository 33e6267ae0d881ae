/*
 * Supplies the pool with fixed-size RecyclableBitmap frames. allocate reuses a returned frame
 * after a reset, or makes a new one at the constructor's width and height. recycle leaves the
 * frame as it is, and release frees its bitmap's pixels.
 */
package com.rendalia.screenrecorder.alivideo.edit;

import com.aliyun.common.buffer.Allocator;
import com.aliyun.common.buffer.Recycler;

public class FrameAllocator implements Allocator {

    private final int width;
    private final int height;

    public FrameAllocator(int width, int height) {
        super();
        this.width = width;
        this.height = height;
    }

    /**
     * A non-null bitmap is a frame the pool is reusing; it is reset rather than reallocated, so it
     * keeps the size it was created with.
     */
    public RecyclableBitmap obtainFrame(Recycler<RecyclableBitmap> recycler, RecyclableBitmap bitmap) {
        if (bitmap != null) {
            bitmap.reset();
            return bitmap;
        }
        return new RecyclableBitmap(recycler, this.width, this.height);
    }

    public void freeFrame(RecyclableBitmap frame) {
        frame.getBitmap().recycle();
    }

    public void clearFrame(RecyclableBitmap frame) {

    }

    @Override
    public Object allocate(Recycler recycler, Object obj) {
        return obtainFrame(recycler, (RecyclableBitmap) obj);
    }

    @Override
    public void recycle(Object obj) {
        clearFrame((RecyclableBitmap) obj);
    }

    @Override
    public void release(Object obj) {
        freeFrame((RecyclableBitmap) obj);
    }
}
