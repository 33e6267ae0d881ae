package com.rendalia.screenrecorder;

/**
 * Settings of the microphone track: encoder name (null picks one by mimeType), bitrate in bps,
 * sample rate in Hz, channel count and AAC profile (0 or less means AAC LC).
 */
public class AudioConfig {
    public final String codecName;
    public final String mimeType;
    public final int bitRate;
    public final int sampleRate;
    public final int channelCount;
    public final int profile;

    public AudioConfig(String codecName, String mimeType, int bitRate, int sampleRate, int channelCount, int profile) {
        this.codecName = codecName;
        this.mimeType = mimeType;
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.profile = profile;
    }
}
