/*
 * Rewrites MP4 files without re-encoding, either dropping a time span from one file or joining
 * several files end to end. It reads compressed samples with MediaExtractor and writes them
 * through a MediaMuxer with adjusted presentation times. Each public operation wraps its work in
 * an RxJava Observable that runs on the io scheduler and delivers integer progress, completion and
 * errors to an ExportCallback on the Android main thread. Video and audio use separate extractors
 * over the same file. Each track is copied whole, video first, so the muxer receives all of one
 * track's samples and then the other's.
 */
package com.rendalia.screenrecorder.alivideo.edit;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.rendalia.base.util.Logger;
import com.rendalia.screenrecorder.alivideo.model.ExportCallback;
import com.rendalia.screenrecorder.alivideo.model.MediaInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * One shared instance is handed out by getInstance, and it holds no per-call state beyond the log
 * tag, so every call builds its own extractors and muxer.
 */
public class MediaProcessManager {
    private String logTag = "MediaProcessManager";
    private static MediaProcessManager instance;

    /**
     * Synchronized so that two threads calling at once cannot each create an instance and
     * overwrite the field.
     */
    public synchronized static MediaProcessManager getInstance() {
        if (null == instance) {
            instance = new MediaProcessManager();
        }
        return instance;
    }

    /**
     * 剪接视频，不具备转场效果的
     * @param inputPath
     * @param outputPath
     * @param startTime
     * @param endTime
     * @param callback
     */
    public void removeMiddle(final String inputPath, final String outputPath, final long startTime, final long endTime, final ExportCallback callback) {
        // Copies inputPath to outputPath, drops the samples from startTime up to endTime, and
        // moves later samples back by the dropped length so the output has no gap. The times are
        // compared with extractor sample times, which are in microseconds. onStart fires on the
        // calling thread at subscription, while progress, success and errors arrive on the main
        // thread.
        Logger.logDebug(logTag, "videoClip2End, thread = " + Thread.currentThread());
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) throws IOException {
                Logger.logDebug(logTag, "subscribe, thread = " + Thread.currentThread());

                // Two extractors on one file let each select, seek and read its own track without
                // moving the other's read position.
                MediaExtractor videoMediaExtractor = new MediaExtractor();
                videoMediaExtractor.setDataSource(inputPath);

                MediaExtractor audioMediaExtractor = new MediaExtractor();
                audioMediaExtractor.setDataSource(inputPath);

                int videoTrack = -1;
                int audioTrack = -1;

                MediaFormat videoMediaFormat = null;
                MediaFormat audioMediaFormat = null;

                int videoTrackMaxInputSize = -1;
                int audioTrackMaxInputSize = -1;

                long videoDuration = -1;
                long audioDuration = -1;
                videoTrack = findTrack("video/", videoMediaExtractor);
                if (-1 != videoTrack) {
                    videoMediaFormat = videoMediaExtractor.getTrackFormat(videoTrack);
                    // The maximum input size sizes the read buffer so the largest sample fits, and
                    // the duration bounds the copy loop below.
                    videoTrackMaxInputSize = videoMediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    videoDuration = videoMediaFormat.getLong(MediaFormat.KEY_DURATION);
                }

                audioTrack = findTrack("audio/", audioMediaExtractor);
                if (-1 != audioTrack) {
                    audioMediaFormat = audioMediaExtractor.getTrackFormat(audioTrack);
                    audioTrackMaxInputSize = audioMediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    audioDuration = audioMediaFormat.getLong(MediaFormat.KEY_DURATION);
                }

                // With neither track present, this fails before the muxer is created, so no
                // output file is written and the caller hears onError.
                if (null == videoMediaFormat && null == audioMediaFormat) {
                    throw new IOException("no audio or video track in " + inputPath);
                }

                // The muxer is opened only after a track is known to exist, because MediaMuxer
                // needs every track added before start and accepts samples only after it.
                MediaMuxer mediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                int outVideoTrackIndex = -1;
                int outAudioTrackIndex = -1;

                if (null != videoMediaFormat) {
                    outVideoTrackIndex = mediaMuxer.addTrack(videoMediaFormat);
                }

                if (null != audioMediaFormat) {
                    outAudioTrackIndex = mediaMuxer.addTrack(audioMediaFormat);
                }
                mediaMuxer.start();

                // scale splits the 0 to 100 range between tracks, so with both tracks present each
                // copy loop reports over half of it.
                float scale = 1;
                if (-1 != outVideoTrackIndex && -1 != outAudioTrackIndex) {
                    scale = 2;
                }

                MediaCodec.BufferInfo bufferInfo = null;
                int videoProgress = 0;

                if (-1 != videoTrack) {
                    ByteBuffer videoByteBuffer = ByteBuffer.allocate(videoTrackMaxInputSize);
                    bufferInfo = new MediaCodec.BufferInfo();
                    boolean skippedSpan = false;
                    videoMediaExtractor.selectTrack(videoTrack);
                    while (true) {
                        int size = videoMediaExtractor.readSampleData(videoByteBuffer, 0);
                        final long currentTime = videoMediaExtractor.getSampleTime();
                        // The first sample read at or after startTime is discarded, and the
                        // extractor jumps to the next sync sample at or after endTime, so copying
                        // resumes on a sync frame. skippedSpan limits this to one jump, and a
                        // startTime of 0 makes the very first sample trigger it.
                        if (!skippedSpan && currentTime >= startTime) {
                            videoMediaExtractor.seekTo(endTime, MediaExtractor.SEEK_TO_NEXT_SYNC);
                            skippedSpan = true;
                            Log.e(logTag, "skippedSpan = " + skippedSpan);
                            continue;
                        }
                        // The loop ends at end of stream, where the size is negative, or on a
                        // sample time past the track's stated duration.
                        if (size < 0 || currentTime > videoDuration) {
                            videoMediaExtractor.unselectTrack(videoTrack);
                            break;
                        }
                        if (skippedSpan) {
                            // Samples after the jump move back by the cut length: with startTime
                            // 2,000,000 and endTime 5,000,000, a sample at 6,000,000 is written at
                            // 3,000,000.
                            bufferInfo.presentationTimeUs = startTime + currentTime - endTime;
                        } else {
                            bufferInfo.presentationTimeUs = currentTime;
                        }
                        bufferInfo.size = size;
                        bufferInfo.offset = 0;
                        bufferInfo.flags = videoMediaExtractor.getSampleFlags();
                        mediaMuxer.writeSampleData(outVideoTrackIndex, videoByteBuffer, bufferInfo);
                        videoMediaExtractor.advance();
                        if (null != callback) {
                            // The output time is divided by the kept length times scale: for a
                            // 10,000,000 video with the cut above and both tracks present,
                            // 3,000,000 / (2 × 7,000,000) × 100 gives 21.
                            videoProgress = (int) (((double) bufferInfo.presentationTimeUs / (scale * (videoDuration - (endTime - startTime)))) * 100);
                            e.onNext(videoProgress);
                        }
                    }
                }

                if (-1 != outAudioTrackIndex) {
                    ByteBuffer audioByteBuffer = ByteBuffer.allocate(audioTrackMaxInputSize);
                    bufferInfo = new MediaCodec.BufferInfo();
                    audioMediaExtractor.selectTrack(audioTrack);
                    boolean skippedSpan = false;
                    while (true) {
                        int size = audioMediaExtractor.readSampleData(audioByteBuffer, 0);
                        final long currentTime = audioMediaExtractor.getSampleTime();
                        if (!skippedSpan && currentTime >= startTime) {
                            // Audio jumps to the sync sample closest to endTime rather than the
                            // next one after it, so its resume point can fall before or after
                            // endTime.
                            audioMediaExtractor.seekTo(endTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                            skippedSpan = true;
                            continue;
                        }

                        if (size < 0 || currentTime > audioDuration) {
                            audioMediaExtractor.unselectTrack(audioTrack);
                            break;
                        }
                        if (skippedSpan) {
                            // This applies the same shift as the video loop, so both tracks close
                            // the gap by the same amount.
                            bufferInfo.presentationTimeUs = startTime + (currentTime - endTime);
                        } else {
                            bufferInfo.presentationTimeUs = currentTime;
                        }
                        bufferInfo.size = size;
                        bufferInfo.offset = 0;
                        bufferInfo.flags = audioMediaExtractor.getSampleFlags();
                        mediaMuxer.writeSampleData(outAudioTrackIndex, audioByteBuffer, bufferInfo);
                        audioMediaExtractor.advance();
                        if (null != callback) {
                            // Audio progress uses the kept video length as its divisor and is
                            // added to the last video value, so it continues from where the video
                            // loop stopped.
                            int progress = (int) (((double) (bufferInfo.presentationTimeUs) / (scale * (videoDuration - (endTime - startTime)))) * 100);
                            e.onNext(videoProgress + progress);
                        }
                    }
                }
                // The extractors and muxer are released before onComplete, so the callback hears
                // success only after the muxer is released.
                audioMediaExtractor.release();
                videoMediaExtractor.release();
                mediaMuxer.release();

                e.onComplete();
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Integer>() {

                    @Override
                    public void onNext(Integer progress) {
                        Logger.logDebug(logTag, "onNext, thread = " + Thread.currentThread());
                        Logger.logDebug(logTag, "videoClip2End, progress = " + progress);
                        if (null != callback) {
                            callback.onProgress(progress);
                        }
                    }

                    // Called on the thread that called removeMiddle, before the io work is
                    // scheduled, so onStart comes before any progress.
                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.logDebug(logTag, "onSubscribe, thread = " + Thread.currentThread());
                        if (null != callback) {
                            callback.onStart();
                        }
                    }

                    // This also receives the IOException thrown when the input has no tracks or
                    // when an extractor or the muxer cannot open its path.
                    @Override
                    public void onError(Throwable e) {
                        Logger.logDebug(logTag, "onError, thread = " + Thread.currentThread());
                        e.printStackTrace();
                        if (null != callback) {
                            callback.onError(e);
                        }
                    }

                    @Override
                    public void onComplete() {
                        Logger.logDebug(logTag, "onComplete, thread = " + Thread.currentThread());
                        if (null != callback) {
                            callback.onSuccess();
                        }
                    }
                });
    }

    /**
     * 视频合并
     *
     * @param mediaInfos
     * @param outputPath
     * @param callback
     */
    public void mergeVideos(final List<MediaInfo> mediaInfos, final String outputPath, final ExportCallback callback) {

        // The threading matches removeMiddle: the merge runs on the io scheduler, and the observer
        // forwards to callback on the main thread.
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) throws IOException {
                doMergeVideos(e, mediaInfos, outputPath, callback);
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Integer>() {

                    @Override
                    public void onNext(Integer progress) {
                        Logger.logDebug(logTag, "mergeVideo, progress = " + progress);
                        if (null != callback) {
                            callback.onProgress(progress);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        if (null != callback) {
                            callback.onStart();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        if (null != callback) {
                            callback.onError(e);
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (null != callback) {
                            callback.onSuccess();
                        }
                    }
                });
    }

    /**
     * Joins the files in list order into one MP4 at outputPath and offsets each file's sample
     * times past the last sample written from earlier files. It blocks the thread it runs on and
     * signals through the given emitter, and mergeVideos calls it on the io scheduler.
     */
    public void doMergeVideos(ObservableEmitter<Integer> e, List<MediaInfo> mediaInfos, String outputPath, ExportCallback callback) throws IOException {
        // Returns without signaling completion, so when it is reached through mergeVideos, a null
        // or empty list produces onStart and nothing more.
        if (null == mediaInfos || 0 == mediaInfos.size()) {
            return;
        }
        // The total is the sum of each non-null entry's duration times 1000 and serves as the
        // progress divisor; null entries add nothing here and are skipped below.
        long totalDuration = 0;
        for (MediaInfo info : mediaInfos) {
            if (null != info) {
                totalDuration += info.duration * 1000L;
            }
        }

        int fileCount = mediaInfos.size();
        Log.e(logTag, "mergeVideo, fileCount = " + fileCount);

        int outVideoTrackIndex = -1;
        int outAudioTrackIndex = -1;

        boolean muxerStarted = false;
        MediaMuxer mediaMuxer = null;
        int progress = 0;

        long videoLastTime = 0;
        long audioLastTime = 0;
        for (int i = 0; i < fileCount; i++) {
            MediaInfo mediaInfo = mediaInfos.get(i);
            if (null == mediaInfo) {
                continue;
            }
            String path = mediaInfo.path;
            MediaExtractor videoMediaExtractor = new MediaExtractor();
            videoMediaExtractor.setDataSource(path);
            MediaExtractor audioMediaExtractor = new MediaExtractor();
            audioMediaExtractor.setDataSource(path);

            MediaFormat audioFormat = null;
            int audioTrack = findTrack("audio/", audioMediaExtractor);
            int fileAudioMaxBufferSize = 0;
            // A missing track is only logged, and the file still contributes whichever track it
            // has.
            if (-1 == audioTrack) {
                Log.e(logTag, "file = " + mediaInfos.get(i) + " can't find audioTrack");
            } else {
                audioFormat = audioMediaExtractor.getTrackFormat(audioTrack);
                fileAudioMaxBufferSize = audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
            }
            MediaFormat videoFormat = null;
            int videoTrack = findTrack("video/", videoMediaExtractor);
            int fileVideoMaxBufferSize = 0;
            if (-1 == videoTrack) {
                Log.e(logTag, "file = " + mediaInfos.get(i) + " can't find videoTrack");
            } else {
                videoFormat = videoMediaExtractor.getTrackFormat(videoTrack);
                fileVideoMaxBufferSize = videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
            }

            // A file with neither track is skipped and leaves both time offsets unchanged.
            if (-1 == audioTrack && -1 == videoTrack) {
                continue;
            }
            // The muxer's tracks come from the first file that has any track. Later files are
            // written into those tracks and their own formats are never added, so if that first
            // file has no audio, no file's audio is copied.
            if (!muxerStarted) {
                mediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                if (null != videoFormat) {
                    outVideoTrackIndex = mediaMuxer.addTrack(videoFormat);
                }
                if (null != audioFormat) {
                    outAudioTrackIndex = mediaMuxer.addTrack(audioFormat);
                }
                mediaMuxer.start();

                muxerStarted = true;
            }

            // Once the muxer exists, its track indices no longer change, so scale is the same for
            // every file.
            int scale = 1;
            if (-1 != outVideoTrackIndex && -1 != outAudioTrackIndex) {
                scale = 2;
            }

            MediaCodec.BufferInfo videoBufferInfo = null;
            // A file that lacks a track the output has, or has one the output lacks, adds nothing
            // to that track.
            if (-1 != outVideoTrackIndex && -1 != videoTrack) {
                ByteBuffer videoByteBuffer = ByteBuffer.allocate(fileVideoMaxBufferSize);
                videoBufferInfo = new MediaCodec.BufferInfo();
                videoMediaExtractor.selectTrack(videoTrack);
                while (true) {

                    int size = videoMediaExtractor.readSampleData(videoByteBuffer, 0);
                    if (size < 0) {
                        Log.e(logTag, "No Video data, for file = " + path);
                        videoMediaExtractor.unselectTrack(videoTrack);
                        break;
                    }

                    // Each sample is shifted by the end time of the earlier files, so the
                    // timestamps keep rising across file boundaries.
                    videoBufferInfo.presentationTimeUs = videoMediaExtractor.getSampleTime() + videoLastTime;
                    videoBufferInfo.size = size;
                    videoBufferInfo.offset = 0;
                    videoBufferInfo.flags = videoMediaExtractor.getSampleFlags();
                    mediaMuxer.writeSampleData(outVideoTrackIndex, videoByteBuffer, videoBufferInfo);
                    Log.e(logTag, "Write video data, outVideoTrackIndex = " + outVideoTrackIndex + ", videoLastTime = " + videoLastTime);
                    videoMediaExtractor.advance();

                    // Progress uses the running output time: with a total of 20,000,000 and both
                    // tracks present, a video sample at 10,000,000 reports 25.
                    progress = (int) (((double) videoBufferInfo.presentationTimeUs) / ((double)(scale * totalDuration)) * 100);
                    e.onNext(progress);
                }
            }

            MediaCodec.BufferInfo audioBufferInfo = null;
            if (-1 != outAudioTrackIndex && -1 != audioTrack) {
                ByteBuffer audioByteBuffer = ByteBuffer.allocate(fileAudioMaxBufferSize);
                audioBufferInfo = new MediaCodec.BufferInfo();
                audioMediaExtractor.selectTrack(audioTrack);
                Log.e(logTag, "start copy audio data for file = " + path);
                while (true) {
                    int size = audioMediaExtractor.readSampleData(audioByteBuffer, 0);
                    if (size < 0) {
                        Log.e(logTag, "No audio data for file = " + path);
                        audioMediaExtractor.unselectTrack(audioTrack);
                        break;
                    }

                    long pts = audioMediaExtractor.getSampleTime();
                    audioBufferInfo.presentationTimeUs = pts + audioLastTime;
                    audioBufferInfo.size = size;
                    audioBufferInfo.offset = 0;
                    audioBufferInfo.flags = audioMediaExtractor.getSampleFlags();
                    Log.e(logTag, "Write audio data, pts = " + pts + ", audioLastTime = " + audioLastTime + ", currentTime = " + audioBufferInfo.presentationTimeUs);
                    mediaMuxer.writeSampleData(outAudioTrackIndex, audioByteBuffer, audioBufferInfo);
                    audioMediaExtractor.advance();

                    // Audio progress is added to this file's last video progress value, as in
                    // removeMiddle.
                    int total = progress + (int) (((double) audioBufferInfo.presentationTimeUs) / ((double)(scale * totalDuration)) * 100);
                    e.onNext(total);
                }
            }

            // The next file starts 100 after this file's last written sample on each track: a last
            // video sample at 9,966,000 makes the next file's sample at 33,000 land at 9,999,100.
            // When a track of this file was not copied, its offset stays as it was.
            if (null != videoBufferInfo) {
                videoLastTime = videoBufferInfo.presentationTimeUs + 100;
            }
            if (null != audioBufferInfo) {
                audioLastTime = audioBufferInfo.presentationTimeUs + 100;
            }

            videoMediaExtractor.release();
            audioMediaExtractor.release();

        }
        // The muxer stays null when no file had a track, and then nothing is written but
        // onComplete still fires.
        if (null != mediaMuxer) {
            mediaMuxer.release();
        }
        e.onComplete();
    }

    /**
     * Returns the index of the first track whose MIME type starts with type, such as "video/" or
     * "audio/", or -1 when none does.
     */
    private int findTrack(String type, MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            final MediaFormat format = extractor.getTrackFormat(i);
            final String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith(type)) {
                return i;
            }
        }
        return -1;
    }
}
