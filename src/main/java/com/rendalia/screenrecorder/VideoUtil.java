/*
 * Joins several recordings end to end into one MP4 by copying their already encoded samples
 * through a MediaMuxer, without decoding. A single input is moved to the output path instead. For
 * each input, two extractors read the video track and then the audio track. Each sample's
 * timestamp is shifted by the last timestamp written from the previous file, so the timelines
 * continue. The muxer starts once, after the first readable file's tracks are added; it is stopped
 * after the last file, and the caller's list is emptied at the end.
 */
package com.rendalia.screenrecorder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.rendalia.base.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class VideoUtil {
    public static void mergeVideos(List<String> videoPaths, String outPutPath) throws IOException {
        // A null or empty list returns before any muxer or output file is created.
        if (videoPaths == null || videoPaths.size() == 0)
            return;

        if (videoPaths.size() == 1) {
            // The one input is moved, so it no longer exists under its old path.
            renameFile(videoPaths.get(0), outPutPath);
            return;
        }
        MediaExtractor videoExtractor = null;
        MediaExtractor audioExtractor = null;
        // The muxer is created before the loop, so the output file is opened even if every input
        // is later skipped.
        MediaMuxer muxer = new MediaMuxer(outPutPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // One direct buffer is shared by video and audio reads; it is reallocated only when a
        // file's video maximum input size is larger than its current capacity.
        ByteBuffer buffer = null;
        // Offsets in microseconds: if the first file's last video sample is at 5,000,000, a
        // second-file sample at 0 is written at 5,000,000.
        long videoStartTime = 0, videoLastTime = 0, audioStartTime = 0, audioLastTime = 0;
        boolean outputStarted = false;
        int videoTrackIndex = -1, audioTrackIndex = -1;
        for (int fileNum = 0; fileNum < videoPaths.size(); fileNum++) {
            Log.i("VideoUtil", "-----------------视频合成:" + videoPaths.get(fileNum));
            String videoPath = videoPaths.get(fileNum);
            videoExtractor = new MediaExtractor();
            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(videoPath);
            videoExtractor.setDataSource(videoPath);
            // Both calls return -5 when no track of that kind exists; an audioIndex of -5 keeps
            // every audio step below from running for this file.
            int videoIndex = selectTrackIndex(videoExtractor, false);
            int audioIndex = selectTrackIndex(audioExtractor, true);
            MediaFormat format;
            try {
                format = videoExtractor.getTrackFormat(videoIndex);

                // Tracks and rotation come only from the first file that can be read. The other
                // files are written into those same tracks; when that file has no audio, no audio
                // is copied from the others, as no track can be added once the muxer has started.
                if (videoTrackIndex < 0) {
                    videoTrackIndex = muxer.addTrack(format);
                    int rotation = format.containsKey(MediaFormat.KEY_ROTATION) ?
                            format.getInteger(MediaFormat.KEY_ROTATION) : 0;
                    muxer.setOrientationHint(rotation);
                }
                // MediaMuxer accepts new tracks only before start, so audio is added only while
                // output has not started.
                if (audioTrackIndex < 0 && audioIndex >= 0 && !outputStarted) {
                    MediaFormat audioFormat = audioExtractor.getTrackFormat(audioIndex);
                    audioTrackIndex = muxer.addTrack(audioFormat);
                }
            } catch (Exception e) {
                // Skip files whose tracks cannot be read or added
                e.printStackTrace();
                videoExtractor.release();
                audioExtractor.release();
                continue;
            }

            // Start is needed before the first writeSampleData call, and it must come after every
            // addTrack.
            if (!outputStarted) {
                muxer.start();
                outputStarted = true;
            }
            // The buffer is sized from the video format, and the audio samples are read into the
            // same buffer.
            int size = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
            if (buffer == null || size > buffer.capacity()) {
                buffer = ByteBuffer.allocateDirect(size);
            }
            videoExtractor.selectTrack(videoIndex);
            while (true) {
                // The sample time is read before advance, so it belongs to the sample that
                // readSampleData reads next.
                bufferInfo.presentationTimeUs = videoExtractor.getSampleTime() + videoStartTime;
                bufferInfo.flags = videoExtractor.getSampleFlags();
                bufferInfo.size = videoExtractor.readSampleData(buffer, 0);
                // A negative size means this track has no more samples.
                if (bufferInfo.size < 0) {
                    videoExtractor.unselectTrack(videoIndex);
                    break;
                }
                // Keeps the last written time so the next file can continue from it.
                videoLastTime = bufferInfo.presentationTimeUs;

                muxer.writeSampleData(videoTrackIndex, buffer, bufferInfo);
                videoExtractor.advance();
            }
            // Audio is copied only when the muxer has an audio track and this file has one too.
            if (audioTrackIndex >= 0 && audioIndex >= 0) {
                audioExtractor.selectTrack(audioIndex);
                while (true) {
                    Logger.logDebug(new Object[]{"VideoUtil", "audio, path = " + videoPath});
                    bufferInfo.presentationTimeUs = audioExtractor.getSampleTime() + audioStartTime;
                    bufferInfo.size = audioExtractor.readSampleData(buffer, 0);
                    bufferInfo.flags = audioExtractor.getSampleFlags();
                    if (bufferInfo.size < 0) {
                        audioExtractor.unselectTrack(audioIndex);
                        break;
                    }
                    audioLastTime = bufferInfo.presentationTimeUs;
                    muxer.writeSampleData(audioTrackIndex, buffer, bufferInfo);
                    audioExtractor.advance();
                }
            }
            videoExtractor.release();
            audioExtractor.release();
            // Video and audio each keep their own offset, so a gap in one track does not shift the
            // other.
            audioStartTime = audioLastTime;
            videoStartTime = videoLastTime;
        }
        // Stop completes the MP4 file; release frees the muxer afterward.
        muxer.stop();
        muxer.release();
        // The caller's list is emptied, so it cannot be passed in again for the same merge.
        videoPaths.clear();

    }

    /**
     * Returns the index of the first track whose MIME type starts with audio/ or video/, or -5 if
     * there is none.
     */
    public static int selectTrackIndex(MediaExtractor extractor, boolean isAudio) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);

            if (isAudio) {
                if (mime.startsWith("audio/")) {
                    return i;
                }
            } else {
                if (mime.startsWith("video/")) {
                    return i;
                }
            }
        }
        return -5;
    }


    /**
     * Used by mergeVideos when there is only one file and nothing to join.
     */
    public static void renameFile(String src, String target) {
        new File(src).renameTo(new File(target));
    }
}
