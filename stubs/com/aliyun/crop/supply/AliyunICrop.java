/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * Only the members this app calls are present.
 */
package com.aliyun.crop.supply;

import com.aliyun.crop.struct.CropParam;

public interface AliyunICrop {
    void setCropParam(CropParam param);

    void setCropCallback(CropCallback callback);

    /** 0 when the crop has started, a negative code when the parameters are unusable. */
    int startCrop();

    void cancel();
}
