/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * A small object pool, written as FrameExtractor, FrameAllocator and RecyclableBitmap use it.
 */
package com.aliyun.common.buffer;

import java.util.ArrayDeque;

public class SynchronizedPool<T> implements Recycler<T> {
    private final Allocator<T> allocator;
    private final ArrayDeque<T> pool = new ArrayDeque<>();

    public SynchronizedPool(Allocator<T> allocator) {
        this.allocator = allocator;
    }

    /** A pooled object when there is one, else a new one. */
    public synchronized T allocate() {
        return allocator.allocate(this, pool.poll());
    }

    @Override
    public synchronized void recycle(T object) {
        allocator.recycle(object);
        pool.push(object);
    }
}
