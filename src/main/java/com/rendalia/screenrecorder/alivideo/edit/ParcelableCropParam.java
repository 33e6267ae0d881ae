/*
 * Makes the SDK's crop parameters Parcelable so they can be placed in a Parcel, such as inside an
 * Intent or Bundle. writeToParcel writes every setting in a fixed order, and the Parcel
 * constructor reads them back in that same order. Enum settings travel as ordinals and are
 * restored by indexing values(), so both sides must see the same enum constant order.
 */
package com.rendalia.screenrecorder.alivideo.edit;

import android.os.Parcel;
import android.os.Parcelable;

import com.aliyun.crop.struct.CropParam;
import com.aliyun.svideo.sdk.external.struct.MediaType;
import com.aliyun.svideo.sdk.external.struct.common.VideoDisplayMode;
import com.aliyun.svideo.sdk.external.struct.common.VideoQuality;
import com.aliyun.svideo.sdk.external.struct.encoder.VideoCodecs;

public class ParcelableCropParam extends CropParam implements Parcelable {
    public ParcelableCropParam() {
    }

    /**
     * The reads must follow writeToParcel field for field, because adding or moving one line on
     * only one side shifts every later value.
     */
    protected ParcelableCropParam(Parcel in) {
        setInputPath(in.readString());
        setOutputPath(in.readString());
        setOutputWidth(in.readInt());
        setOutputHeight(in.readInt());
        setStartTime(in.readLong());
        setEndTime(in.readLong());
        setFrameRate(in.readInt());
        setGop(in.readInt());
        setVideoBitrate(in.readInt());
        setFillColor(in.readInt());
        // The boolean travels as a byte, and any nonzero value reads back as true.
        setUseGPU(in.readByte() != 0);
        setCrf(in.readInt());
        // An ordinal outside the enum's range makes values() indexing throw
        // ArrayIndexOutOfBoundsException.
        setQuality(VideoQuality.values()[in.readInt()]);
        setScaleMode(VideoDisplayMode.values()[in.readInt()]);
        setMediaType(MediaType.values()[in.readInt()]);
        setVideoCodec(VideoCodecs.values()[in.readInt()]);
    }

    /**
     * Android uses CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<ParcelableCropParam> CREATOR = new Creator<ParcelableCropParam>() {
        @Override
        public ParcelableCropParam createFromParcel(Parcel in) {
            return new ParcelableCropParam(in);
        }

        @Override
        public ParcelableCropParam[] newArray(int size) {
            return new ParcelableCropParam[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means no special contents, such as file descriptors, are flagged.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getInputPath());
        dest.writeString(getOutputPath());
        dest.writeInt(getOutputWidth());
        dest.writeInt(getOutputHeight());
        dest.writeLong(getStartTime());
        dest.writeLong(getEndTime());
        dest.writeInt(getFrameRate());
        dest.writeInt(getGop());
        dest.writeInt(getvideobitrate());
        dest.writeInt(getFillColor());
        dest.writeByte((byte) (isUseGPU() ? 1 : 0));
        dest.writeInt(getCrf());
        // Each enum getter must return non-null here, because ordinal() is called on its result.
        dest.writeInt(getQuality().ordinal());
        dest.writeInt(getScaleMode().ordinal());
        dest.writeInt(getMediaType().ordinal());
        dest.writeInt(getVideoCodec().ordinal());
    }

}
