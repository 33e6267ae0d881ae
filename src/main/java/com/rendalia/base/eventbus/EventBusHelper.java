/*
 * Singleton wrapper that forwards register, unregister and post to the default EventBus, so every
 * caller shares one bus.
 */
package com.rendalia.base.eventbus;

import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

public class EventBusHelper {

    private static EventBusHelper instance;

    private ThreadLocal<Object> currentEvent = new ThreadLocal<>();
    private ConcurrentHashMap<Object, Object> pendingEvents = new ConcurrentHashMap<>();

    public void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public void post(Object event) {
        EventBus.getDefault().post(event);
    }

    /**
     * The instance is created lazily. The unlocked check avoids locking once the instance exists,
     * and the check inside the lock stops two threads from each creating one.
     */
    public static EventBusHelper getInstance() {
        if (instance == null) {
            synchronized (EventBusHelper.class) {
                if (instance == null) {
                    instance = new EventBusHelper();
                }
            }
        }
        return instance;
    }
}
