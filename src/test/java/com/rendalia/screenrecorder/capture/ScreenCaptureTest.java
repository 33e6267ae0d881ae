/*
 * Tests the screenshot path from the floating ball and from the main screen's empty Images tab. In
 * the first test, storage is denied and then granted through the floating explanation panel.
 * Capture consent then hides the ball, and since no projection exists here the shot fails and the
 * ball returns. saveCapturedImage is then fed a frame directly to check the PNG, the media-scan
 * broadcast, the Images page event, notification 101 and the floating preview. setUp resets
 * overlays and pictures, allows overlays, gives ScreenCapture a plain activity and adds the ball;
 * tearDown closes the page-event collector.
 */
package com.rendalia.screenrecorder.capture;

import static com.rendalia.screenrecorder.TestOverlays.idle;
import static com.rendalia.screenrecorder.TestOverlays.overlays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.rendalia.base.base.R;
import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.extras.VideoExtras;
import com.rendalia.base.model.Models;
import com.rendalia.base.ui.TransparentScreenCaptureActivity;
import com.rendalia.base.widget.FloatingCapturePermissionView;
import com.rendalia.screenrecorder.TestImages;
import com.rendalia.screenrecorder.TestOverlays;
import com.rendalia.screenrecorder.floatball.FloatBallManager;
import com.rendalia.screenrecorder.ui.MainActivity;
import com.rendalia.screenrecorder.widget.FloatMenuView;
import com.rendalia.screenrecorder.widget.FloatingCaptureView;

import java.io.File;

import mobi.melvono.permissionsdk.PermissionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
    /**
     * Read then write; answerStorage reports one result for each, in this order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects the page events posted during a test, in order.
     */
    private TestOverlays.Pages pages;

    @Before
    public void setUp() throws Exception {
        TestOverlays.reset();
        TestImages.clearPictures();
        ShadowSettings.setCanDrawOverlays(true);
        pages = new TestOverlays.Pages();
        // The main screen hands the capture its display.
        ScreenCapture.InstanceHolder.getInstance().initialize(Robolectric.buildActivity(Activity.class).setup().get());
        // Puts the floating ball on screen so getBallView() returns it in each test.
        FloatBallManager.getInstance().addFloatWidget(false, false);
    }

    @After
    public void tearDown() {
        pages.close();
    }

    /**
     * The storage request is the application's next started activity; the test builds that
     * PermissionActivity from its intent and delivers the answer with request code 256 and the
     * same result for both permissions.
     */
    private PermissionActivity answerStorage(int result) {
        PermissionActivity host = Robolectric.buildActivity(PermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Granting in the shadow before the callback keeps later permission checks in agreement
        // with the reported result.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(STORAGE);
        }
        host.onRequestPermissionsResult(256, STORAGE, new int[]{result, result});
        return host;
    }

    @Test
    public void screenshotFromTheBallAsksStorageAndConsentThenSavesShowsAndGivesTheBallBack() {
        // Both permissions are denied, and write storage reports that a rationale should be shown;
        // the explanation panel checked below follows from this denial.
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[1], true);
        FloatMenuView ball = FloatBallManager.getInstance().getBallView();
        // Menu item 1 is the entry this test drives as the screenshot action.
        ball.handleMenuItem(1);
        answerStorage(PackageManager.PERMISSION_DENIED);
        // Denied: the floating panel explains and asks again.
        FloatingCapturePermissionView panel = overlays(FloatingCapturePermissionView.class).get(0);
        assertEquals(app.getString(R.string.permission_sdpermission_title), ((TextView) panel.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(app.getString(R.string.permission_deny), ((TextView) panel.findViewById(R.id.dialog_btn_deny)).getText().toString());
        assertEquals(app.getString(R.string.permission_allow), ((TextView) panel.findViewById(R.id.dialog_btn_allow)).getText().toString());
        panel.findViewById(R.id.dialog_btn_allow).performClick();
        // Allow closes the panel and starts a fresh permission request, which the next line
        // answers as granted.
        assertTrue(overlays(FloatingCapturePermissionView.class).isEmpty());
        answerStorage(PackageManager.PERMISSION_GRANTED);

        // Consent, then the ball hides for the shot. Robolectric has no projection, so the shot
        // fails there and the ball comes back.
        Intent consentHost = shadowOf(app).getNextStartedActivity();
        assertEquals(TransparentScreenCaptureActivity.class.getName(), consentHost.getComponent().getClassName());
        TransparentScreenCaptureActivity consent = Robolectric.buildActivity(TransparentScreenCaptureActivity.class, consentHost).setup().get();
        // Delivers RESULT_OK for the consent activity's pending startActivityForResult, as if the
        // user accepted the capture.
        shadowOf(consent).receiveResult(shadowOf(consent).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertNotNull(VideoExtras.launchIntent);
        assertEquals(View.GONE, ball.getVisibility());
        // After 200 ms of posted work the failed shot has given the ball back.
        idle(200);
        assertEquals(View.VISIBLE, ball.getVisibility());
        // The failed shot leaves the capture folder with no file in it.
        assertEquals(0, new File(StoragePaths.captureDir).list().length);

        // What the projection's frame goes on to: the PNG, the Images tab event, notification 101
        // and the floating preview.
        ball.setVisibility(View.GONE);
        String path = StoragePaths.newCaptureImagePath();
        // A 40x60 frame; decoding the saved file to height 60 shows the whole frame was written.
        Bitmap frame = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ScreenCapture.InstanceHolder.getInstance().saveCapturedImage(path, frame);
        // Lets the save's posted work run before its results are checked.
        idle(100);
        assertTrue(path.startsWith(StoragePaths.captureDir));
        assertEquals(60, BitmapFactory.decodeFile(path).getHeight());
        // The first broadcast must be the media-scanner request for the new file.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The Images tab is told about the new file through an ADD page whose first item is the
        // path.
        assertEquals(Models.Page.TYPE_ADD, pages.posted.get(0).getType());
        assertEquals(path, pages.posted.get(0).getItems().get(0));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted on a channel that exists, also when no recording has made it yet.
        assertNotNull(notifications.getNotificationChannel(shadowOf(notifications).getNotification(101).getChannelId()));
        assertEquals(path, overlays(FloatingCaptureView.class).get(0).getImagePath());
        assertEquals(View.VISIBLE, ball.getVisibility());
    }

    @Test
    public void emptyImagesTabButtonAsksConsentOnTheMainScreenThenTakesTheShot() {
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(com.rendalia.screenrecorder.R.id.tb_image).performClick();
        main.findViewById(com.rendalia.screenrecorder.R.id.rl_float_image).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        FloatMenuView ball = FloatBallManager.getInstance().getBallView();
        // Accepting consent on the main screen hides the ball and takes the shot; as in the first
        // test, the shot fails here and the ball comes back.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        assertEquals(View.GONE, ball.getVisibility());
        idle(200);
        assertEquals(View.VISIBLE, ball.getVisibility());
    }
}
