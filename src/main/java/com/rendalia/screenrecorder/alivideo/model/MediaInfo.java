package com.rendalia.screenrecorder.alivideo.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One clip handed to the editor. duration and startTime (the clip's in-point) are in
 * milliseconds. type 1 marks the original clip, which the merge page does not let the user delete.
 * Equality is identity, so the merge list can hold two clips of the same file.
 */
public class MediaInfo implements Parcelable {
    public String path;
    public int videoId;
    public int type;
    public long duration;
    public long startTime;
    public String mimeType;
    public String thumbPath;
    public String title;
    public long dateAdded;
    public long modifiedTime;
    public boolean selected;

    public MediaInfo() {
    }

    protected MediaInfo(Parcel in) {
        path = in.readString();
        videoId = in.readInt();
        type = in.readInt();
        duration = in.readLong();
        startTime = in.readLong();
        mimeType = in.readString();
        thumbPath = in.readString();
        title = in.readString();
        dateAdded = in.readLong();
        modifiedTime = in.readLong();
        selected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(videoId);
        dest.writeInt(type);
        dest.writeLong(duration);
        dest.writeLong(startTime);
        dest.writeString(mimeType);
        dest.writeString(thumbPath);
        dest.writeString(title);
        dest.writeLong(dateAdded);
        dest.writeLong(modifiedTime);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel in) {
            return new MediaInfo(in);
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };
}
