/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * Only the members this app calls are present.
 */
package com.aliyun.qupai.editor;

import android.content.Context;
import android.view.SurfaceView;
import android.view.TextureView;

import com.aliyun.editor.EffectType;
import com.aliyun.svideo.sdk.external.struct.AliyunIClipConstructor;
import com.aliyun.svideo.sdk.external.struct.common.AliyunVideoParam;
import com.aliyun.svideo.sdk.external.struct.common.VideoDisplayMode;

/**
 * Plays a project (its clips one after the other) and composes it into one file. Times are in
 * microseconds: getDuration and getCurrentPlayPosition on the played (rate-scaled) timeline, seek
 * and getStreamDuration on the source timeline.
 */
public interface AliyunIEditor {
    /** surfaceView may be null when setDisplayView follows. 0 on success. */
    int init(SurfaceView surfaceView, Context context);

    void setDisplayView(TextureView view);

    void setDisplayMode(VideoDisplayMode mode);

    void setVolume(int volume);

    void setFillBackgroundColor(int color);

    int play();

    int pause();

    int resume();

    int stop();

    int replay();

    int seek(long timeUs);

    boolean isPlaying();

    long getCurrentPlayPosition();

    long getDuration();

    long getStreamDuration();

    int rate(float rate, long startTimeUs, long durationUs, boolean needOriginDuration);

    void resetEffect(EffectType type);

    int compose(AliyunVideoParam param, String outputPath, AliyunIComposeCallBack callback);

    void cancelCompose();

    void onDestroy();

    AliyunIClipConstructor getSourcePartManager();
}
