/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * Only the members this app calls are present.
 */
package com.aliyun.svideo.sdk.external.struct.common;

/** A still picture shown for a duration; the stand-in editor does not play pictures. */
public class AliyunImageClip extends AliyunClip {
    private AliyunImageClip(String source, long durationMs) {
        super(source, 0, durationMs);
    }

    public static class Builder {
        private String source;
        private long duration;

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder duration(long durationMs) {
            this.duration = durationMs;
            return this;
        }

        public AliyunImageClip build() {
            return new AliyunImageClip(source, duration);
        }
    }
}
