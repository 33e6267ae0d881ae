package com.rendalia.screenrecorder.alivideo.model;

/**
 * Progress of an export (trim, merge). onStart comes first, then onProgress (0..100), then one of
 * onSuccess and onError.
 */
public interface ExportCallback {
    void onStart();

    void onProgress(int percent);

    void onSuccess();

    void onError(Throwable t);
}
