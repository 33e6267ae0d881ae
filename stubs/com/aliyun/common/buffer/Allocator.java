/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * A small object pool, written as FrameExtractor, FrameAllocator and RecyclableBitmap use it.
 */
package com.aliyun.common.buffer;

public interface Allocator<T> {
    /** Returns reuse made ready again, or a new object tied to recycler when reuse is null. */
    T allocate(Recycler<T> recycler, T reuse);

    /** Called when an object goes back into the pool. */
    void recycle(T object);

    /** Frees an object for good. */
    void release(T object);
}
