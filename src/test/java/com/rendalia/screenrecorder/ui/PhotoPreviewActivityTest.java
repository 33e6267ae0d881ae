/*
 * Tests the full-screen photo pager. Its title shows the current file's name without the
 * extension. The info dialog lists location, resolution and size and keeps its layout width.
 * Deleting removes the file, posts a Models.Page delete event on EventBus and closes the pager. A
 * new intent swaps in new images, cancels notification 101 and keeps the tap that hides the
 * toolbar. setUp writes three PNGs, two in the capture folder and one in the edit folder, and
 * registers this test as a subscriber that collects every posted page.
 */
package com.rendalia.screenrecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.rendalia.base.base.permission.PermissionDialogHelper;
import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.model.Models;
import com.rendalia.base.util.FileUtils;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.TestImages;
import com.rendalia.screenrecorder.floatball.ImageInfoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPreviewActivityTest {
    /**
     * Collects each Models.Page posted to the default EventBus while this test is registered.
     */
    private final List<Models.Page> pages = new ArrayList<>();
    private String first, second, third;

    @Subscribe
    public void onPage(Models.Page page) {
        pages.add(page);
    }

    @Before
    public void setUp() throws Exception {
        EventBus.getDefault().register(this);
        TestImages.clearPictures();
        first = TestImages.png(StoragePaths.captureDir + "/1000.png", 200, 400);
        second = TestImages.png(StoragePaths.captureDir + "/2000.png", 120, 60);
        third = TestImages.png(StoragePaths.editDir + "/3000.png", 90, 70);
    }

    @After
    public void tearDown() {
        // Unregistering keeps this instance from receiving events posted by later tests.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Wraps the paths in the extra the pager reads its image list from.
     */
    private static Intent showing(List<String> paths) {
        return new Intent(RuntimeEnvironment.getApplication(), PhotoPreviewActivity.class)
                .putExtra(PhotoPreviewActivity.imgPathExtra, PermissionDialogHelper.InstanceHolder.getInstance().buildFromPaths(paths));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void swipesShowsInfoAndDeletes() throws Exception {
        // Position 1 opens on the second file, so the title is "2000".
        Intent fromGrid = showing(new ArrayList<>(Arrays.asList(first, second, third))).putExtra(PhotoPreviewActivity.imgPositionExtra, 1);
        PhotoPreviewActivity activity = Robolectric.buildActivity(PhotoPreviewActivity.class, fromGrid).setup().get();
        assertEquals("2000", activity.toolbar.getLeftText().getText().toString());
        activity.mPager.setCurrentItem(0);
        assertEquals("1000", activity.toolbar.getLeftText().getText().toString());

        activity.toolbar.getRightText().performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Location: " + first, text(info, R.id.tv_location));
        assertEquals("Resolution: 200x400", text(info, R.id.tv_resolution));
        assertEquals("Size: " + FileUtils.formatSize(new File(first).length()), text(info, R.id.tv_size));
        // Inflated with no parent, the dialog still shows at its layout's 300dp width.
        shadowOf(Looper.getMainLooper()).idle();
        View infoRoot = (View) info.findViewById(R.id.iv_close).getParent();
        // At xhdpi the density is 2, so the dialog's root must be at least 600 px wide.
        assertTrue(infoRoot.getWidth() >= 300 * activity.getResources().getDisplayMetrics().density);
        info.findViewById(R.id.iv_close).performClick();
        // Over a line's span of path lengths, some wrap the location to one more line at the
        // layout's width than at the dialog's wider first measure: the size line keeps its height.
        for (int n = 1; n <= 60; n += 3) {
            String path = TestImages.png(StoragePaths.editDir + "/" + "p".repeat(n) + ".png", 10, 10);
            ImageInfoManager.ImageInfoManagerHolder.getInstance().showImageInfo(activity, path);
            shadowOf(Looper.getMainLooper()).idle();
            TextView size = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_size);
            assertEquals(path, size.getLayout().getHeight(), size.getHeight());
            ShadowDialog.getLatestDialog().dismiss();
        }

        // The pager is on index 0, so delete removes the first file and posts exactly that one
        // path.
        activity.findViewById(R.id.ll_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_positive).performClick();
        assertFalse(new File(first).exists());
        assertEquals(Models.Page.TYPE_DELETE, pages.get(0).getType());
        assertEquals(Collections.singletonList(first), pages.get(0).getItems());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewImageKeepsTheTapToggleAndClosesTheCaptureNotification() {
        PhotoPreviewActivity activity = Robolectric.buildActivity(PhotoPreviewActivity.class,
                showing(new ArrayList<>(Arrays.asList(first, second)))).setup().get();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Stands for a capture notification under id 101, which a new intent from capture
        // (fromTypeExtra 1) is expected to cancel.
        manager.notify(101, new Notification());

        activity.onNewIntent(showing(new ArrayList<>(Collections.singletonList(third))).putExtra(PhotoPreviewActivity.fromTypeExtra, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(101));
        assertEquals("3000", activity.toolbar.getLeftText().getText().toString());
        // Tapping the shown page hides the toolbar, so the tap toggle still works after the list
        // is replaced.
        activity.mPager.getChildAt(0).performClick();
        assertEquals(View.GONE, activity.toolbar.getVisibility());
    }
}
