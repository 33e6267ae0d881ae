/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * Only the members this app calls are present.
 */
package com.aliyun.svideo.sdk.external.struct;

/** The editor's clip list; the app only keeps a reference to it. */
public interface AliyunIClipConstructor {
}
