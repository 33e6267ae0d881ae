/*
 * Event reporting percent progress and completion; they start at zero and false.
 */
package com.rendalia.base.eventbus.model;

public class ProgressEvent extends BaseEvent {

    /**
     * 进度百分比
     */
    public int percent = 0;

    /**
     * 是否完成
     */
    public boolean finished = false;
}
