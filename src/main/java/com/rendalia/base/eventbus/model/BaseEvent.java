package com.rendalia.base.eventbus.model;

/**
 * 基础消息
 */
public class BaseEvent {
}
