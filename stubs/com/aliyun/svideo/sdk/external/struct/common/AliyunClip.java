/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * Only the members this app calls are present.
 */
package com.aliyun.svideo.sdk.external.struct.common;

/** A clip of the project: a file and its span in milliseconds. */
public abstract class AliyunClip {
    public final String source;
    public final long startTime;
    public final long endTime;

    AliyunClip(String source, long startTime, long endTime) {
        this.source = source;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
