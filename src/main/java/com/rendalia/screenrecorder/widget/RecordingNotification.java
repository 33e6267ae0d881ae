/*
 * Posts and refreshes an ongoing recording notification that shows the elapsed length and offers a
 * Stop action. Extending ContextWrapper lets it serve as the Context for the builder, the
 * broadcast PendingIntent and the notification service. The builder, stop action and manager are
 * each made on first use and then reused. On Android O and later, the constructor first registers
 * the Recording channel that the builder points at.
 */
package com.rendalia.screenrecorder.widget;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.rendalia.base.util.Logger;
import com.rendalia.screenrecorder.R;

public class RecordingNotification extends ContextWrapper{

    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    private Notification.Action stopAction;
    private String logTag = "Notifications";
    private long lastNotifyTime = 0;
    private long lastShowTime = 0;
    private long accumulatedSeconds = 0;

    public RecordingNotification(Context base) {
        super(base);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            createChannel();
        }
    }

    /**
     * For example, 65432 ms becomes 65 whole seconds, and with accumulatedSeconds added to that it
     * is formatted as minutes and seconds, such as 01:05 when accumulatedSeconds is 0.
     */
    public void updateElapsedTime(long elapsedRealtimeMillis){
        long seconds = elapsedRealtimeMillis/1000;
        lastShowTime = seconds;
        // Posts at most once per second of elapsedRealtime, while skipped calls still record
        // lastShowTime. lastNotifyTime starts at 0, so the first call posts unless the device has
        // been up for less than a second.
        if (SystemClock.elapsedRealtime()-lastNotifyTime<1000){
            return;
        }

        Logger.logError(logTag,"lastShowTimeTotal = "+accumulatedSeconds+" Seconds, lastShowTime = "+lastShowTime+", show = "+(accumulatedSeconds+seconds));



        Notification.Builder builder = getNotificationBuilder()
                .setContentText("Length: " + DateUtils.formatElapsedTime(accumulatedSeconds+seconds));

        Notification notification = builder.build();

        // A fixed id makes every post replace the same notification rather than add a new one.
        getNotificationManager().notify(8191, notification);
        lastNotifyTime = SystemClock.elapsedRealtime();
    }


    private Notification.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle("Recording...")
                    .setOngoing(true)
                    .setLocalOnly(true)
                    .setOnlyAlertOnce(true)
                    .addAction(getStopAction())
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_stat_recording);
            if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.O){
                // The channel id must match the one made in createChannel. The chronometer shows a
                // running timer counted from the setWhen time, next to the length text.
                builder.setChannelId("Recording")
                        .setUsesChronometer(true);
            }
            notificationBuilder = builder;
        }

        return notificationBuilder;
    }



    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel() {
        NotificationManager notificationManager = getNotificationManager();
        CharSequence name = "Screen Recorder Notifications";
        // Low importance means updates make no sound, and the badge is turned off.
        NotificationChannel channel = new NotificationChannel("Recording", name, NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);
    }

    private Notification.Action getStopAction() {
        if (stopAction == null) {
            // Setting the package limits the broadcast to this app's receivers, and FLAG_ONE_SHOT
            // lets the PendingIntent be sent only once.
            Intent stopIntent = new Intent("net.example.screenrecorder.action.STOP")
                    .setPackage(getPackageName());
            stopAction = new Notification.Action(android.R.drawable.ic_media_pause, "Stop",
                    PendingIntent.getBroadcast(this, 1, stopIntent, PendingIntent.FLAG_ONE_SHOT));
        }
        return stopAction;
    }

    NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

}
