package com.rendalia.screenrecorder.alivideo.util;

import com.rendalia.base.model.MediaItem;
import com.rendalia.screenrecorder.alivideo.model.MediaInfo;

public class MediaInfoUtils {
    /** Copies a scanned video into an editor clip; the clip's type and in-point are left as they are. */
    public static void fillMediaInfo(MediaItem item, MediaInfo info) {
        info.path = item.path;
        info.videoId = item.videoId;
        info.duration = item.duration;
        info.mimeType = item.mimeType;
        info.thumbPath = item.thumbPath;
        info.title = item.title;
        info.dateAdded = item.dateAdded;
        info.modifiedTime = item.modifiedTime;
        info.selected = item.selected;
    }
}
