/*
 * Shared static slots for a video path key, a launch Intent and a result code.
 */
package com.rendalia.base.extras;

import android.content.Intent;

public class VideoExtras {
    // 视频路径key
    public static String VIDEO_PATH_KEY = "video_path";
    public static Intent launchIntent;
    public static int resultCode;

}
