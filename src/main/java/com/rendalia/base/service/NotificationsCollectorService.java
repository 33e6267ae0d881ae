/*
 * Notification listener service that only logs: each callback first runs the superclass behavior
 * and then writes its event name at debug level under the class's simple name, while onBind logs
 * before returning the superclass binder.
 */
package com.rendalia.base.service;

import android.content.Intent;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.rendalia.base.util.Logger;

/**
 * 记录通知监听服务回调的日志
 */
public class NotificationsCollectorService extends NotificationListenerService {
    private String tag = NotificationsCollectorService.class.getSimpleName();

    @Override
    public void onNotificationPosted(StatusBarNotification sbm) {
        super.onNotificationPosted(sbm);
        Logger.logDebug(tag, "onNotificationPosted");
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbm) {
        super.onNotificationRemoved(sbm);
        Logger.logDebug(tag, "onNotificationRemoved");
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Logger.logDebug(tag, "onListenerConnected");
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Logger.logDebug(tag, "onListenerDisconnected");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.logDebug(tag, "onBind");
        // The binder comes from NotificationListenerService, which the system uses to deliver the
        // listener callbacks.
        return super.onBind(intent);
    }
}
