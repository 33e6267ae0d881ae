/*
 * Serializable record for one local video. LocalVideoScanner fills it from MediaStore, with
 * duration in milliseconds, size in bytes, and display text for each. selected and checked start
 * false and hold UI state.
 */
package com.rendalia.base.model;

import java.io.Serializable;

public class MediaItem implements Serializable {

    public String path = null;      // 视频路径
    public int videoId;             // 视频id
    public int type;                // 视频类型
    public long duration;           // 视频时长
    public String durationText;     // 视频时长文本
    public String mimeType = null;  // 视频mime类型
    public String thumbPath;        // 缩略图路径
    public String title = null;     // 视频标题
    public long size = 0;           // 视频大小(byte)
    public String sizeText = null;  // 视频大小文本
    public long dateAdded;          // 添加日期
    public long modifiedTime;       // 修改日期
    public boolean selected;        // 是否选中
    public boolean checked = false;
}
