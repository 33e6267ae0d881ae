/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * Only the members this app calls are present.
 */
package com.aliyun.svideo.sdk.external.struct.common;

/** Parcelled by ordinal (ParcelableCropParam): keep the order. */
public enum VideoQuality {
    SSD, HD, SD, LD, PD, EPD
}
