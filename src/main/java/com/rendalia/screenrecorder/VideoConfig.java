package com.rendalia.screenrecorder;

import android.media.MediaCodecInfo;

/**
 * Settings of the screen video track: size in pixels, bitrate in bps, frame rate, key-frame
 * interval in seconds, encoder name (null picks one by mimeType) and an optional profile/level.
 */
public class VideoConfig {
    public final int width;
    public final int height;
    public final int bitrate;
    public final int framerate;
    public final int iframeInterval;
    public final String codecName;
    public final String mimeType;
    public final MediaCodecInfo.CodecProfileLevel level;

    public VideoConfig(int width, int height, int bitrate, int framerate, int iframeInterval,
                       String codecName, String mimeType, MediaCodecInfo.CodecProfileLevel level) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.framerate = framerate;
        this.iframeInterval = iframeInterval;
        this.codecName = codecName;
        this.mimeType = mimeType;
        this.level = level;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
