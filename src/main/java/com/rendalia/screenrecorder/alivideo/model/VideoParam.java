/*
 * Collects output settings through its Builder and clips through addMediaInfo, and turns them into
 * the SDK's AliyunVideoParam in getParam. Only the first clip is read, for its size when the
 * resolution mode is out of range or for its shape when the ratio mode is. Both output sides are
 * rounded down to even numbers.
 */
package com.rendalia.screenrecorder.alivideo.model;

import com.aliyun.svideo.sdk.external.struct.common.AliyunVideoParam;
import com.aliyun.svideo.sdk.external.struct.common.VideoDisplayMode;
import com.aliyun.svideo.sdk.external.struct.common.VideoQuality;
import com.aliyun.svideo.sdk.external.struct.encoder.VideoCodecs;
import com.rendalia.base.util.VideoInfoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's output settings ("video_param"). The output size follows the resolution mode (0 to
 * 3: 360, 480, 540 or 720 pixels wide) and the ratio mode (0 to 3: 3:4, 1:1, 9:16 or the first
 * clip's own shape); without a resolution mode it is the first clip's size.
 */
public class VideoParam {
    private static final int[] WIDTHS = {360, 480, 540, 720};
    /**
     * Height divided by width for ratio modes 0 to 2; any other ratio mode uses the first clip's
     * shape.
     */
    private static final float[] HEIGHT_PER_WIDTH = {4f / 3, 1f, 16f / 9};

    private int ratioMode = -1;
    private int resolutionMode = -1;
    private VideoDisplayMode displayMode = VideoDisplayMode.FILL;
    private int frameRate = 25;
    private int gop = 10;
    private int bitrate;
    private VideoQuality videoQuality = VideoQuality.HD;
    private VideoCodecs videoCodec = VideoCodecs.H264_HARDWARE;
    private final List<MediaInfo> mediaInfos = new ArrayList<>();

    public void addMediaInfo(MediaInfo info) {
        mediaInfos.add(info);
    }

    public AliyunVideoParam getParam() {
        // With no clips, width and height start at 0.
        int[] source = mediaInfos.isEmpty() ? new int[3] : VideoInfoUtils.getVideoInfo(mediaInfos.get(0).path);
        int width = source[0];
        int height = source[1];
        if (resolutionMode >= 0 && resolutionMode < WIDTHS.length) {
            width = WIDTHS[resolutionMode];
            if (ratioMode >= 0 && ratioMode < HEIGHT_PER_WIDTH.length) {
                // For example resolution mode 1 with ratio mode 2 gives 480 * 16/9 = 853.33, cut
                // to 853.
                height = (int) (width * HEIGHT_PER_WIDTH[ratioMode]);
            } else {
                // Keeps the first clip's shape with integer maths: a 1080x1920 clip at 540 wide
                // gives 540 * 1920 / 1080 = 960. A source width of 0 falls back to a square.
                height = source[0] > 0 ? width * source[1] / source[0] : width;
            }
        }
        // Each side is rounded down to an even number, so the 853 of the example becomes 852.
        return new AliyunVideoParam.Builder()
                .frameRate(frameRate)
                .gop(gop)
                .bitrate(bitrate)
                .videoQuality(videoQuality)
                .videoCodec(videoCodec)
                .scaleMode(displayMode)
                .outputWidth(width / 2 * 2)
                .outputHeight(height / 2 * 2)
                .build();
    }

    public static class Builder {
        /**
         * Setters write straight into this one instance and build returns it, so setters called
         * after build still change the built VideoParam.
         */
        private final VideoParam param = new VideoParam();

        public Builder setRatioMode(int ratioMode) {
            param.ratioMode = ratioMode;
            return this;
        }

        public Builder setResolutionMode(int resolutionMode) {
            param.resolutionMode = resolutionMode;
            return this;
        }

        /** Cropping is always offered as a page of the editor; there is no crop step before it. */
        public Builder setCropEnabled(boolean cropEnabled) {
            return this;
        }

        public Builder setDisplayMode(VideoDisplayMode displayMode) {
            param.displayMode = displayMode;
            return this;
        }

        public Builder setFrameRate(int frameRate) {
            param.frameRate = frameRate;
            return this;
        }

        public Builder setGop(int gop) {
            param.gop = gop;
            return this;
        }

        /** In kbps; 0 lets the encoder choose. */
        public Builder setBitrate(int bitrate) {
            param.bitrate = bitrate;
            return this;
        }

        public Builder setVideoQuality(VideoQuality videoQuality) {
            param.videoQuality = videoQuality;
            return this;
        }

        public Builder setVideoCodec(VideoCodecs videoCodec) {
            param.videoCodec = videoCodec;
            return this;
        }

        public VideoParam build() {
            return param;
        }
    }
}
