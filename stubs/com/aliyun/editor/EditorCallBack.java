/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * Only the members this app calls are present.
 */
package com.aliyun.editor;

/** Playback events of the editor; the stand-in calls onEnd at the end of the last clip. */
public interface EditorCallBack {
    void onEnd(int state);

    void onError(int code);

    void onDataReady();

    void onPlayProgress(long currentPlayTime, long currentStreamPlayTime);

    int onTextureRender(int textureId, int width, int height);

    int onCustomRender(int textureId, int width, int height);
}
