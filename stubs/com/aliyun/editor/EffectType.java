/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * Only the members this app calls are present.
 */
package com.aliyun.editor;

public enum EffectType {
    EFFECT_TYPE_TIME
}
