/*
 * Drives the floating screenshot preview under Robolectric. Each run writes a 40x60 PNG at a fresh
 * capture path, shows the preview for it, clicks one of its parts and checks what follows: the
 * activity started, the file deleted, the notification removed or the page event posted.
 * TestOverlays tracks the overlay windows, and its Pages object collects the posted pages. setUp
 * resets both and clears the pictures, and the last part times the preview's own dismissal on the
 * main looper's simulated clock.
 */
package com.rendalia.screenrecorder.floatball;

import static com.rendalia.screenrecorder.TestOverlays.idle;
import static com.rendalia.screenrecorder.TestOverlays.overlays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.model.Models;
import com.rendalia.base.util.ItemList;
import com.rendalia.base.util.NotificationUtils;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.TestImages;
import com.rendalia.screenrecorder.TestOverlays;
import com.rendalia.screenrecorder.ui.PhotoEditActivity;
import com.rendalia.screenrecorder.ui.PhotoPreviewActivity;
import com.rendalia.screenrecorder.widget.FloatingCaptureView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FloatingPreviewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestOverlays.Pages pages;
    private String path;

    @Before
    public void setUp() throws Exception {
        TestOverlays.reset();
        TestImages.clearPictures();
        // Writes a real image so the preview, the editor intent and the later delete all have an
        // existing file to act on; every tap uses this same path.
        path = TestImages.png(StoragePaths.newCaptureImagePath(), 40, 60);
        pages = new TestOverlays.Pages();
    }

    @After
    public void tearDown() {
        // Closes the Pages object opened in setUp, so each run starts with a new one.
        pages.close();
    }

    /** Shows the preview of the shot and taps the given part of it. */
    private void tap(int id) {
        FloatingPreview.getInstance().showImage(path);
        // Each earlier tap ends with no overlay left, as the last line checks, so index 0 is the
        // preview just shown.
        overlays(FloatingCaptureView.class).get(0).findViewById(id).performClick();
        // One simulated second is well under the three-second self-dismissal tested at the end, so
        // an empty overlay list here means the click itself closed the preview.
        idle(1000);
        assertTrue(overlays(FloatingCaptureView.class).isEmpty());
    }

    @Test
    public void previewEditsOpensDeletesAndGoesAwayByItself() {
        tap(R.id.ll_edit);
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoEditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor gets the shot as file_path and an output path that must lie in the edit
        // directory.
        assertEquals(path, edit.getStringExtra("file_path"));
        assertTrue(edit.getStringExtra("extra_output").startsWith(StoragePaths.editDir));

        tap(R.id.rl_main);
        // Tapping the body opens the full preview, whose ItemList extra holds this path first.
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(path, ((ItemList) preview.getSerializableExtra(PhotoPreviewActivity.imgPathExtra)).getItems().get(0));

        // Posts a notification under id 101 so the delete step can be seen cancelling it.
        NotificationUtils.buildNotification(app, 101, new RemoteViews(app.getPackageName(), R.layout.layout_capture_notification));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared so that get(0) below is the first page posted by the delete and not one left by
        // an earlier tap.
        pages.posted.clear();
        tap(R.id.ll_delete);
        assertFalse(new File(path).exists());
        assertNull(shadowOf(notifications).getNotification(101));
        assertEquals(Models.Page.TYPE_DELETE, pages.posted.get(0).getType());
        assertEquals(path, pages.posted.get(0).getItems().get(0));

        // Three seconds from its own showing, whatever earlier previews had left pending.
        FloatingPreview.getInstance().showImage(path);
        // The previous tap's preview was shown 1000 ms before this one, so any timer it left would
        // fire at 2000 ms from now; at 2500 ms the overlay must still be up, which shows the timer
        // counts from this showing.
        idle(2500);
        assertEquals(1, overlays(FloatingCaptureView.class).size());
        // 2500 + 1500 = 4000 ms, past the three seconds, so the preview must be gone.
        idle(1500);
        assertTrue(overlays(FloatingCaptureView.class).isEmpty());
    }
}
