/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * The same toast helper as com.aliyun.common.utils.ToastUtil, under the name AlivcEditView imports.
 */
package com.aliyun.vod.common.utils;

public class ToastUtil extends com.aliyun.common.utils.ToastUtil {
}
