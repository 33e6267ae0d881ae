/*
 * Reads video metadata through MediaMetadataRetriever: width, height and duration in one call,
 * bitrate in another. Each call releases its retriever in a finally block, prints any error and
 * reports unknown values as 0 instead of throwing.
 */
package com.rendalia.base.util;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class VideoInfoUtils {
    public static int[] getVideoInfo(String videoUrl) {
        // The array holds {width, height, duration in milliseconds}, and any entry not read stays
        // 0.
        int result[] = new int[3];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            if (videoUrl != null) {
                Map<String, String> headers = new HashMap<String, String>();
                String uaStr = "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1";
                headers.put("User-Agent", uaStr);
                retriever.setDataSource(videoUrl);
            }

            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); // 播放时长单位为毫秒
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH); // 宽
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT); // 高

            if (!TextUtils.isEmpty(width)) {
                // Parsed in the order width, height, duration, so a parse failure keeps the
                // remaining entries at 0. A duration past Integer.MAX_VALUE milliseconds also
                // fails to parse and leaves 0.
                result[0] = Integer.parseInt(width);
            }
            if (!TextUtils.isEmpty(height)) {
                result[1] = Integer.parseInt(height);
            }
            if (!TextUtils.isEmpty(duration)) {
                result[2] = Integer.parseInt(duration);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs on every path, including after a failed setDataSource, and a failure here
                // is only printed.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The file's bitrate in kbps, or 0 when it is unknown.
     */
    public static int getVideoBitrate(String videoUrl) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoUrl);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // Metadata gives bits per second, and integer division turns "2500000" into 2500,
            // truncating any remainder.
            return TextUtils.isEmpty(bitrate) ? 0 : Integer.parseInt(bitrate) / 1000;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
