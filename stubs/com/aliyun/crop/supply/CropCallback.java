/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * Only the members this app calls are present.
 */
package com.aliyun.crop.supply;

/** Called on the main thread, after startCrop has returned. */
public interface CropCallback {
    void onProgress(int percent);

    void onError(int code);

    void onComplete(long durationMs);

    void onCancelComplete();
}
