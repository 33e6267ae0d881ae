/*
 * Checks both ways a saved screenshot can be reopened in PhotoPreviewActivity: a click on the body
 * of the notification ScreenCapture posts, and a broadcast to CaptureNotificationReceiver carrying
 * the image path. Robolectric records every started activity, and assertPreviewOf takes the next
 * one and checks its class and the first path in its ItemList extra.
 */
package com.rendalia.screenrecorder.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.util.ItemList;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.TestImages;
import com.rendalia.screenrecorder.capture.ScreenCapture;
import com.rendalia.screenrecorder.ui.PhotoPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureNotificationReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void assertPreviewOf(String path) {
        // Pops the intent, so the second check after the broadcast sees the receiver's start and
        // not the notification's.
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(path, ((ItemList) preview.getSerializableExtra(PhotoPreviewActivity.imgPathExtra)).getItems().get(0));
    }

    @Test
    public void screenshotNotificationAndTheReceiverBothOpenThePreview() throws Exception {
        TestImages.clearPictures();
        String path = TestImages.png(StoragePaths.newCaptureImagePath(), 40, 60);
        ScreenCapture.showCaptureNotification(app, path);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The capture notification is read back under id 101.
        Notification notification = shadowOf(notifications).getNotification(101);
        // The RemoteViews are inflated into a real view so its click can be performed like a tap
        // on the shade.
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        shown.findViewById(R.id.rl_main).performClick();
        // Peeked rather than popped, so assertPreviewOf can still consume the same intent; this
        // route must carry fromTypeRecord.
        Intent opened = shadowOf(app).peekNextStartedActivity();
        assertEquals(PhotoPreviewActivity.fromTypeRecord, opened.getIntExtra(PhotoPreviewActivity.fromTypeExtra, -1));
        assertPreviewOf(path);

        app.sendBroadcast(new Intent(app, CaptureNotificationReceiver.class).putExtra(CaptureNotificationReceiver.imagePathExtra, path));
        // The broadcast is delivered on the main looper, which must run before the receiver's
        // activity start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertPreviewOf(path);
    }
}
