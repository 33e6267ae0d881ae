/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * A small object pool, written as FrameExtractor, FrameAllocator and RecyclableBitmap use it.
 */
package com.aliyun.common.buffer;

/** Takes back an object whose last reference was released. */
public interface Recycler<T> {
    void recycle(T object);
}
