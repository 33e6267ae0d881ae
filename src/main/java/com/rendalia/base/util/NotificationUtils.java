/*
 * Posts notifications whose content is a custom RemoteViews layout. showNotification posts a
 * persistent notification under id 100. buildNotification posts a dismissible one under the
 * caller's id and returns it. showLoadedNotification posts one under id 101 and then lets Glide
 * load an image into it. pendingTag remembers the last package name given to
 * showLoadedNotification, so cancelNotificationByTag removes id 101 only for that name. On API 26
 * and up both builders use the channel "App", created with minimum importance when it is missing.
 */
package com.rendalia.base.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.LayoutRes;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.NotificationTarget;
import com.rendalia.base.BaseApplication;
import com.rendalia.base.base.R;

public class NotificationUtils {
    public interface RemoteViewsSetter {
        void onSetAction(RemoteViews remoteViews);
    }

    public static boolean isApiAtLeast(int apiLevel) {
        return android.os.Build.VERSION.SDK_INT >= apiLevel;
    }

    /**
     * The setter runs before the build, so its changes to the views, such as click intents, are
     * part of the posted notification; null skips it.
     */
    public static void showNotification(Context context, @LayoutRes int layoutResId, RemoteViewsSetter rvSetter) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutResId);
        if (rvSetter != null) {
            rvSetter.onSetAction(remoteViews);
        }

        NotificationCompat.Builder builder;
        if (isApiAtLeast(Build.VERSION_CODES.O)) {
            final String channelName = "App";
            // A channel's importance is fixed once it is created, so the minimum level set here
            // stays for every later notification on "App".
            NotificationChannel channel = notificationManager.getNotificationChannel(channelName);
            if (channel == null) {
                channel = new NotificationChannel(channelName, "Name",  NotificationManager.IMPORTANCE_MIN);
                notificationManager.createNotificationChannel(channel);
            }
            builder = new NotificationCompat.Builder(context, channelName);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        // Ongoing and not auto-cancelled, so the user cannot swipe it away; it stays until id 100
        // is cancelled. setOnlyAlertOnce keeps updates under the same id from alerting again.
        builder.setSmallIcon(R.drawable.ic_statubar)
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true)
                .setDefaults(0)
                .setContent(remoteViews);

        try {
            // The fixed id makes each call replace the previous notification instead of adding
            // one.
            notificationManager.notify(100, builder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the "App" channel on API 26+ when it is missing, as showNotification does: a
     * screenshot can come before any recording notification. Returns the built notification even
     * if notify throws, and null if the build fails.
     */
    public static Notification buildNotification(Context context, int notificationId, RemoteViews remoteViews) {
        Notification notification = null;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return notification;
        }

        NotificationCompat.Builder builder;
        if (isApiAtLeast(Build.VERSION_CODES.O)) {
            final String channelName = "App";
            if (notificationManager.getNotificationChannel(channelName) == null) {
                notificationManager.createNotificationChannel(new NotificationChannel(channelName, "Name", NotificationManager.IMPORTANCE_MIN));
            }
            builder = new NotificationCompat.Builder(context, channelName);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        // Unlike showNotification, this one is dismissible and goes away when tapped.
        builder.setSmallIcon(R.drawable.ic_statubar)
                .setAutoCancel(true)
                .setOngoing(false)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setDefaults(0)
                .setContent(remoteViews);

        try {
            notification = builder.build();
            notificationManager.notify(notificationId, notification);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return notification;
    }

    /**
     * Holds one package name, and each showLoadedNotification call overwrites it.
     */
    private static String pendingTag;
    public static void showLoadedNotification(Context context, int appIconId, String packageName, RemoteViews remoteViews) {
        // Set before the build, so it is recorded even when building fails.
        pendingTag = packageName;
        Notification notification = buildNotification(context, 101, remoteViews);
        if (notification != null) {
            // The target shares the notification and id 101, so when the bitmap arrives Glide puts
            // it into the appIconId view and posts the notification again. Until then the
            // notification shows without the image.
            NotificationTarget target = new NotificationTarget(context, remoteViews, appIconId, notification, 101);
            Glide.with(context).load(packageName).asBitmap().centerCrop().into(target);
        }
    }

    public static void cancelNotification(int notificationId) {
        NotificationManager notificationManager = (NotificationManager) BaseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // Cancels the notification posted under this id with no tag, which matches every notify
        // call in this class.
        notificationManager.cancel(notificationId);
    }

    public static void cancelNotificationByTag(String packageName) {
        // A null argument throws. Before any showLoadedNotification call pendingTag is null and
        // nothing is cancelled.
        if (packageName.equals(pendingTag)) {
            cancelNotification(101);
        }
    }
}
