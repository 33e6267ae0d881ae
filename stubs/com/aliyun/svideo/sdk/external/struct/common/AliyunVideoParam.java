/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * Only the members this app calls are present.
 */
package com.aliyun.svideo.sdk.external.struct.common;

import com.aliyun.svideo.sdk.external.struct.encoder.VideoCodecs;

import java.io.Serializable;

/** Output settings of a compose. Bitrate is in kbps, 0 meaning chosen by the encoder. */
public class AliyunVideoParam implements Serializable {
    private int frameRate;
    private int gop;
    private int bitrate;
    private int outputWidth;
    private int outputHeight;
    private VideoQuality videoQuality;
    private VideoCodecs videoCodec;
    private VideoDisplayMode scaleMode;

    public VideoDisplayMode getScaleMode() {
        return scaleMode;
    }

    public void setScaleMode(VideoDisplayMode scaleMode) {
        this.scaleMode = scaleMode;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getGop() {
        return gop;
    }

    public int getBitrate() {
        return bitrate;
    }

    public VideoQuality getVideoQuality() {
        return videoQuality;
    }

    public static class Builder {
        private final AliyunVideoParam param = new AliyunVideoParam();

        public Builder frameRate(int frameRate) {
            param.frameRate = frameRate;
            return this;
        }

        public Builder gop(int gop) {
            param.gop = gop;
            return this;
        }

        public Builder bitrate(int bitrate) {
            param.bitrate = bitrate;
            return this;
        }

        public Builder outputWidth(int width) {
            param.outputWidth = width;
            return this;
        }

        public Builder outputHeight(int height) {
            param.outputHeight = height;
            return this;
        }

        public Builder videoQuality(VideoQuality quality) {
            param.videoQuality = quality;
            return this;
        }

        public Builder videoCodec(VideoCodecs codec) {
            param.videoCodec = codec;
            return this;
        }

        public Builder scaleMode(VideoDisplayMode mode) {
            param.scaleMode = mode;
            return this;
        }

        public AliyunVideoParam build() {
            return param;
        }
    }
}
