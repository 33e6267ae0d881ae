/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * Only the members this app calls are present.
 */
package com.aliyun.qupai.editor;

/** Called on the main thread, after compose has returned. */
public interface AliyunIComposeCallBack {
    void onComposeError(int code);

    void onComposeProgress(int percent);

    void onComposeCompleted();
}
