/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * Only the members this app calls are present.
 */
package com.aliyun.svideo.sdk.external.struct.common;

public class AliyunVideoClip extends AliyunClip {
    private AliyunVideoClip(Builder b) {
        super(b.source, b.startTime, b.endTime);
    }

    public static class Builder {
        private String source;
        private long startTime;
        private long endTime;

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder startTime(long startTimeMs) {
            this.startTime = startTimeMs;
            return this;
        }

        public Builder endTime(long endTimeMs) {
            this.endTime = endTimeMs;
            return this;
        }

        public AliyunVideoClip build() {
            return new AliyunVideoClip(this);
        }
    }
}
