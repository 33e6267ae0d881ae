/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * Not an SDK class: the sample copy that the stand-in crop and compose share. It copies time spans
 * of files, one after the other, into one MP4 with MediaExtractor + MediaMuxer, without decoding:
 * video from the last sync sample at or before the start, audio from the start, both up to the end.
 * The first file's video and audio formats define the output tracks.
 */
package com.aliyun.common.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SampleCopier {
    private static final String[] KINDS = {"video/", "audio/"};

    public interface Progress {
        void onProgress(int percent);
    }

    private SampleCopier() {
    }

    /**
     * Copies paths[i] from startsUs[i] to endsUs[i] (0: to the end of the file) into outputPath and
     * returns the length written, in microseconds. Stops early once cancelled is set.
     */
    public static long copy(String[] paths, long[] startsUs, long[] endsUs, String outputPath,
                            AtomicBoolean cancelled, Progress progress) throws IOException {
        MediaMuxer muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            int[] outTracks = {-1, -1};
            MediaExtractor probe = open(paths[0]);
            for (int k = 0; k < KINDS.length; k++) {
                int track = findTrack(probe, KINDS[k]);
                if (track >= 0) {
                    outTracks[k] = muxer.addTrack(probe.getTrackFormat(track));
                }
            }
            probe.release();
            if (outTracks[0] < 0 && outTracks[1] < 0) {
                throw new IOException("no audio or video track in " + paths[0]);
            }
            muxer.start();
            long[] offsets = new long[KINDS.length];
            for (int i = 0; i < paths.length && !cancelled.get(); i++) {
                long end = endsUs[i] > 0 ? endsUs[i] : Long.MAX_VALUE;
                for (int k = 0; k < KINDS.length; k++) {
                    MediaExtractor extractor = open(paths[i]);
                    int track = findTrack(extractor, KINDS[k]);
                    if (outTracks[k] >= 0 && track >= 0) {
                        offsets[k] = copyTrack(extractor, track, startsUs[i], end, k == 0, muxer,
                                outTracks[k], offsets[k], cancelled);
                    }
                    extractor.release();
                }
                progress.onProgress((i + 1) * 100 / paths.length);
            }
            return Math.max(offsets[0], offsets[1]);
        } finally {
            muxer.release();
        }
    }

    /** Returns where the next span starts on the output timeline: one sample interval after the last. */
    private static long copyTrack(MediaExtractor extractor, int track, long startUs, long endUs, boolean fromSync,
                                  MediaMuxer muxer, int outTrack, long offsetUs, AtomicBoolean cancelled) {
        MediaFormat format = extractor.getTrackFormat(track);
        int size = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1 << 20;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        extractor.selectTrack(track);
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        long first = -1;
        long last = -1;
        long interval = 1000;
        while (!cancelled.get()) {
            buffer.clear();
            int read = extractor.readSampleData(buffer, 0);
            long time = extractor.getSampleTime();
            if (read < 0 || time > endUs) {
                break;
            }
            if (fromSync || time >= startUs) {
                if (first < 0) {
                    first = time;
                } else if (time > last) {
                    interval = time - last;
                }
                last = time;
                info.set(0, read, offsetUs + time - first, extractor.getSampleFlags());
                muxer.writeSampleData(outTrack, buffer, info);
            }
            extractor.advance();
        }
        return first < 0 ? offsetUs : offsetUs + last - first + interval;
    }

    private static MediaExtractor open(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        return extractor;
    }

    private static int findTrack(MediaExtractor extractor, String kind) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(kind)) {
                return i;
            }
        }
        return -1;
    }
}
