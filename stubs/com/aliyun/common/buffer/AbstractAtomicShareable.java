/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * A small object pool, written as FrameExtractor, FrameAllocator and RecyclableBitmap use it.
 */
package com.aliyun.common.buffer;

import java.util.concurrent.atomic.AtomicInteger;

/** Reference counted: starts at one reference, and onLastRef runs when the count drops to zero. */
public abstract class AbstractAtomicShareable<T extends AbstractAtomicShareable<T>> {
    protected final Recycler<T> mRecycler;
    private final AtomicInteger refCount = new AtomicInteger(1);

    protected AbstractAtomicShareable(Recycler<T> recycler) {
        mRecycler = recycler;
    }

    public void reset() {
        refCount.set(1);
    }

    public void release() {
        if (refCount.decrementAndGet() == 0) {
            onLastRef();
        }
    }

    protected abstract void onLastRef();
}
