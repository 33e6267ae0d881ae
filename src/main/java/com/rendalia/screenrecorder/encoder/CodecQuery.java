/*
 * Lists the device's encoders that accept a given MIME type. findEncoders does this directly;
 * queryCodecsAsync runs it on an AsyncTask whose result reaches the callback in onPostExecute on
 * the main thread. Only the first MIME type passed to the task is used.
 */
package com.rendalia.screenrecorder.encoder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class CodecQuery {

    /**
     * Each call creates a new task, because an AsyncTask runs only once. The callback must be
     * non-null when the result arrives.
     */
    public static void queryCodecsAsync(String mimeType, CodecCallback callback) {
        final CodecQueryTask task = new CodecQueryTask(callback);
        task.execute(mimeType);
    }

    /**
     * Scans ALL_CODECS. getCapabilitiesForType throws IllegalArgumentException for a type the
     * codec lacks, and that counts as unsupported. The result is an empty array, never null, when
     * nothing matches.
     */
    public static MediaCodecInfo[] findEncoders(String mimeType) {
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] infos = mcl.getCodecInfos();
        List<MediaCodecInfo> encoders = new ArrayList<>();
        for (MediaCodecInfo info : infos) {
            if(info.isEncoder()) {
                try {
                    if(info.getCapabilitiesForType(mimeType) != null)
                        encoders.add(info);
                } catch (IllegalArgumentException e) {
                    //If the encoder doesn't support mime
                    continue;
                }
            }
        }

        return encoders.toArray(new MediaCodecInfo[0]);
    }

    static final class CodecQueryTask extends AsyncTask<String, Void, MediaCodecInfo[]> {
        private CodecCallback callback;

        CodecQueryTask(CodecCallback cb) {
            callback = cb;
        }

        @Override
        protected MediaCodecInfo[] doInBackground(String... params) {
            return findEncodersInBackground(params);
        }

        @Override
        protected void onPostExecute(MediaCodecInfo[] mediaCodecInfos) {
            notifyResult(mediaCodecInfos);
        }

        protected MediaCodecInfo[] findEncodersInBackground(String... mimeTypes) {
            return findEncoders(mimeTypes[0]);
        }

        protected void notifyResult(MediaCodecInfo[] result) {
            callback.onResult(result);
        }
    }

    public interface CodecCallback {
        void onResult(MediaCodecInfo[] infos);
    }
}
