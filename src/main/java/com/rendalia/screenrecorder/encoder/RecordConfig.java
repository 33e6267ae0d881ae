/*
 * Static getters and setters for screen-recording settings stored in PrefUtils, one fixed key per
 * setting, with no validation or parsing. A getter and its setter share a key string, so renaming
 * one side loses the stored value. Boolean flags default to false, ScreenDensity to 1 and
 * ScreenRatio to the caller's value. The other getters return whatever PrefUtils gives for a
 * missing key.
 */
package com.rendalia.screenrecorder.encoder;

import com.rendalia.base.util.PrefUtils;

public class RecordConfig {

    public static boolean isRecordDefaultConfig() {
        return PrefUtils.getBoolean("RecordDefaultConfig", false);
    }

    public static void setRecordDefaultConfig(boolean defaultConfig) {
        PrefUtils.putBoolean("RecordDefaultConfig", defaultConfig);
    }

    /**
     * Encoder, resolution, profile and orientation values are stored as plain strings and returned
     * exactly as written.
     */
    public static String getVideoEncoder() {
        return PrefUtils.getString("VideoEncoder");
    }

    public static void setVideoEncoder(String encoder) {
        PrefUtils.putString("VideoEncoder", encoder);
    }

    public static String getResolution() {
        return PrefUtils.getString("Resolution");
    }

    public static void setResolution(String resolution) {
        PrefUtils.putString("Resolution", resolution);
    }

    /**
     * Video bit rate, frame rate and I-frame interval are stored as ints, with no unit conversion
     * or range check here.
     */
    public static int getVideoBitRate() {
        return PrefUtils.getInt("VideoBitRate");
    }

    public static void setVideoBitRate(int videoBitRate) {
        PrefUtils.putInt("VideoBitRate", videoBitRate);
    }

    public static int getFrameRate() {
        return PrefUtils.getInt("FrameRate");
    }

    public static void setFrameRate(int frameRate) {
        PrefUtils.putInt("FrameRate", frameRate);
    }

    public static int getIFrameInterval() {
        return PrefUtils.getInt("I_FrameInterval");
    }

    public static void setIFrameInterval(int iFrameInterval) {
        PrefUtils.putInt("I_FrameInterval", iFrameInterval);
    }

    public static String getAvcProfile() {
        return PrefUtils.getString("AVC_Profile");
    }

    public static void setAvcProfile(String avcProfile) {
        PrefUtils.putString("AVC_Profile", avcProfile);
    }

    public static String getOrientation() {
        return PrefUtils.getString("Orientation");
    }

    public static void setOrientation(String orientation) {
        PrefUtils.putString("Orientation", orientation);
    }

    /**
     * Audio settings follow the same pattern: encoder and AAC profile as strings, and channels,
     * sample rate and bit rate as ints.
     */
    public static String getAudioEncoder() {
        return PrefUtils.getString("AudioEncoder");
    }

    public static void setAudioEncoder(String audioEncoder) {
        PrefUtils.putString("AudioEncoder", audioEncoder);
    }

    public static int getChannels() {
        return PrefUtils.getInt("Channels");
    }

    public static void setChannels(int channels) {
        PrefUtils.putInt("Channels", channels);
    }

    public static int getSampleRate() {
        return PrefUtils.getInt("SampleRate");
    }

    public static void setSampleRate(int sampleRate) {
        PrefUtils.putInt("SampleRate", sampleRate);
    }

    public static int getAudioBitRate() {
        return PrefUtils.getInt("AudioBitRate");
    }

    public static void setAudioBitRate(int audioBitRate) {
        PrefUtils.putInt("AudioBitRate", audioBitRate);
    }

    public static String getAacProfile() {
        return PrefUtils.getString("AAC_Profile");
    }

    public static void setAacProfile(String aacProfile) {
        PrefUtils.putString("AAC_Profile", aacProfile);
    }

    /**
     * An independent flag under its own key; setting it writes no screen value.
     */
    public static boolean isScreenConfigSet() {
        return PrefUtils.getBoolean("ScreenConfigSet", false);
    }

    public static void setScreenConfigSet(boolean isConfigSet) {
        PrefUtils.putBoolean("ScreenConfigSet", isConfigSet);
    }

    /**
     * Returns 1, not 0, when no density was stored.
     */
    public static int getScreenDensity() {
        return PrefUtils.getInt("ScreenDensity", 1);
    }

    public static void setScreenDensity(int screenDensity) {
        PrefUtils.putInt("ScreenDensity", screenDensity);
    }

    /**
     * The caller picks the fallback; for example, getScreenRatio(0f) returns 0 until
     * setScreenRatio stores a value.
     */
    public static float getScreenRatio(float defValue) {
        return PrefUtils.getFloat("ScreenRatio", defValue);
    }

    public static void setScreenRatio(float screenRatio) {
        PrefUtils.putFloat("ScreenRatio", screenRatio);
    }
}
