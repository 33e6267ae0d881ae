package com.rendalia.screenrecorder.alivideo.model.holder;

import com.aliyun.svideo.sdk.external.struct.common.AliyunVideoParam;

/**
 * Hands the editor's output settings to the speed preview, which is opened without them in its
 * intent.
 */
public class VideoParamHolder {
    private static final VideoParamHolder INSTANCE = new VideoParamHolder();
    private AliyunVideoParam videoParam;

    public static VideoParamHolder getInstance() {
        return INSTANCE;
    }

    public AliyunVideoParam getVideoParam() {
        return videoParam;
    }

    public void setVideoParam(AliyunVideoParam videoParam) {
        this.videoParam = videoParam;
    }
}
