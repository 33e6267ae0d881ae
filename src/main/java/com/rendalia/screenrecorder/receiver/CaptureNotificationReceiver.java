/*
 * When a broadcast carries an image_path extra, opens the preview for that screenshot, cancels
 * notification 101 and collapses the status bar. A missing or empty path does nothing.
 */
package com.rendalia.screenrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.rendalia.base.base.permission.PermissionDialogHelper;
import com.rendalia.base.util.DeviceUtils;
import com.rendalia.base.util.ItemList;
import com.rendalia.base.util.NotificationUtils;
import com.rendalia.screenrecorder.ui.PhotoPreviewActivity;

import java.util.ArrayList;
import java.util.List;

public class CaptureNotificationReceiver extends BroadcastReceiver {

    /**
     * Key of the path extra; senders must use this same key.
     */
    public static String imagePathExtra = "image_path";

    @Override
    public void onReceive(Context context, Intent intent) {
        String imagePath = intent.getStringExtra(imagePathExtra);
        if (!TextUtils.isEmpty(imagePath)) {
            Intent intentImagePreview = new Intent(context, PhotoPreviewActivity.class);
            // NEW_TASK is required because a receiver's context is not an activity.
            intentImagePreview.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            List<String> strPaths = new ArrayList<>();
            strPaths.add(imagePath);
            // Wraps the single path in an ItemList. Unlike the notification built in
            // ScreenCapture, no fromTypeExtra is added here.
            ItemList list = PermissionDialogHelper.InstanceHolder.getInstance().buildFromPaths(strPaths);
            intentImagePreview.putExtra(PhotoPreviewActivity.imgPathExtra, list);
            context.startActivity(intentImagePreview);
            NotificationUtils.cancelNotification(101);
            DeviceUtils.collapseStatusBar(context);
        }
    }

}
