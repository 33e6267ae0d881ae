/*
 * Tests stitching two 160 px wide pictures into one. After setup it clicks the first picture in
 * the stitch list and drags its lower edge up to trim the seam. It then saves with the toolbar
 * button and checks that exactly one file lands in the edit folder with the trimmed height, that
 * the file is media-scanned, and that a preview of that file is started. clearPictures runs first
 * so that the edit folder holds only the new result.
 */
package com.rendalia.screenrecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.rendalia.base.base.permission.PermissionDialogHelper;
import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.util.ItemList;
import com.rendalia.screenrecorder.TestImages;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StitchImagesActivityTest {

    @Test
    public void trimsASeamAndSavesOneTallPictureThenPreviewsIt() throws Exception {
        TestImages.clearPictures();
        String top = TestImages.png(StoragePaths.captureDir + "/1.png", 160, 200);
        String bottom = TestImages.png(StoragePaths.captureDir + "/2.png", 160, 300);
        // The pair goes into the stitch intent in display order, top then bottom.
        Intent intent = new Intent().putExtra("intent_stitch_list",
                PermissionDialogHelper.InstanceHolder.getInstance().buildFromPaths(new ArrayList<>(Arrays.asList(top, bottom))));
        StitchImagesActivity activity = Robolectric.buildActivity(StitchImagesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The list is 320 px wide, so the first picture shows 400 px tall: 2 view px per image px.
        RecyclerView list = (RecyclerView) activity.stitchImagesView.getChildAt(0);
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With 2 view px per image px, the drag lifts the seam from the first picture's bottom
        // edge at y 399 to y 200. That cuts its 200 rows to the 100 expected in the saved height.
        TestImages.drag(list, 160, 399, 160, 200);
        shadowOf(Looper.getMainLooper()).idle();

        activity.toolbar.getRightText().performClick();
        TestImages.await(activity::isFinishing);
        File[] saved = new File(StoragePaths.editDir).listFiles();
        assertEquals(1, saved.length);
        Bitmap stitched = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(160, stitched.getWidth());
        assertEquals(100 + 300, stitched.getHeight());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        // The saved picture is shown next in PhotoPreviewActivity, with only its path in the list.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(Collections.singletonList(saved[0].getPath()),
                ((ItemList) preview.getSerializableExtra(PhotoPreviewActivity.imgPathExtra)).getItems());
    }
}
