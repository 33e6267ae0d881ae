/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * Only the members this app calls are present.
 */
package com.aliyun.crop.struct;

import android.graphics.Rect;

import com.aliyun.svideo.sdk.external.struct.MediaType;
import com.aliyun.svideo.sdk.external.struct.common.VideoDisplayMode;
import com.aliyun.svideo.sdk.external.struct.common.VideoQuality;
import com.aliyun.svideo.sdk.external.struct.encoder.VideoCodecs;

/**
 * What a crop does: the input span startTime..endTime (microseconds; an end of 0 means to the end
 * of the file) goes to outputPath. The region, size and encoder settings are only kept: the
 * stand-in crop copies samples and does not re-encode.
 */
public class CropParam {
    private String inputPath;
    private String outputPath;
    private int outputWidth;
    private int outputHeight;
    private long startTime;
    private long endTime;
    private int frameRate;
    private int gop;
    private int crf;
    private int videoBitrate;
    private int fillColor;
    private boolean useGPU;
    private Rect cropRect;
    private VideoQuality quality = VideoQuality.HD;
    private VideoDisplayMode scaleMode = VideoDisplayMode.SCALE;
    private MediaType mediaType = MediaType.ANY_VIDEO_TYPE;
    private VideoCodecs videoCodec = VideoCodecs.H264_HARDWARE;

    public String getInputPath() {
        return inputPath;
    }

    public void setInputPath(String inputPath) {
        this.inputPath = inputPath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public void setOutputWidth(int outputWidth) {
        this.outputWidth = outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public void setOutputHeight(int outputHeight) {
        this.outputHeight = outputHeight;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTimeUs) {
        this.startTime = startTimeUs;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTimeUs) {
        this.endTime = endTimeUs;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getGop() {
        return gop;
    }

    public void setGop(int gop) {
        this.gop = gop;
    }

    public int getCrf() {
        return crf;
    }

    public void setCrf(int crf) {
        this.crf = crf;
    }

    /** Read back under this name by ParcelableCropParam. */
    public int getvideobitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(int kbps) {
        this.videoBitrate = kbps;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public boolean isUseGPU() {
        return useGPU;
    }

    public void setUseGPU(boolean useGPU) {
        this.useGPU = useGPU;
    }

    public void setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
    }

    public VideoQuality getQuality() {
        return quality;
    }

    public void setQuality(VideoQuality quality) {
        this.quality = quality;
    }

    public VideoDisplayMode getScaleMode() {
        return scaleMode;
    }

    public void setScaleMode(VideoDisplayMode scaleMode) {
        this.scaleMode = scaleMode;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public VideoCodecs getVideoCodec() {
        return videoCodec;
    }

    public void setVideoCodec(VideoCodecs videoCodec) {
        this.videoCodec = videoCodec;
    }
}
