/*
 * Tests the photo editor's mosaic, reset, brush and crop tools, and checks their effect on the
 * saved file's size and pixels. setUp writes a 200x400 source PNG into the capture folder and
 * picks the output path. open starts the editor with both paths as extras. dragOnImage turns
 * image-pixel points into view coordinates. The tests also cover the discard prompt on back, a
 * reset of the editor when onNewIntent brings a new image, and a save that fails on an unreadable
 * file.
 */
package com.rendalia.screenrecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.TestImages;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditActivityTest {
    private String source;
    private String output;

    @Before
    public void setUp() throws Exception {
        TestImages.clearPictures();
        source = TestImages.png(StoragePaths.captureDir + "/1.png", 200, 400);
        output = StoragePaths.newEditImagePath();
    }

    /**
     * For the real source it waits until the crop panel has laid out a non-empty image rect. A
     * file that cannot decode never gets that far, so it is not waited on.
     */
    private PhotoEditActivity open(String path) throws InterruptedException {
        Intent intent = new Intent().putExtra("file_path", path).putExtra("extra_output", output);
        PhotoEditActivity activity = Robolectric.buildActivity(PhotoEditActivity.class, intent).setup().get();
        if (path.equals(source)) {
            TestImages.await(() -> activity.mCropPanel.getImageRect().width() > 0);
        }
        return activity;
    }

    /** Drags across the editor's layers between two points given in image pixels. */
    private static void dragOnImage(PhotoEditActivity activity, float x0, float y0, float x1, float y1) {
        // The scale uses the source's fixed 200 px width, so it only holds for the source image.
        // For example, if the bitmap is shown 400 px wide, then scale is 2 and image point (50,
        // 100) maps to (left + 100, top + 200).
        RectF shown = activity.mainImage.getBitmapRect();
        float scale = shown.width() / 200;
        // The drag goes to the parent of mosaicView so that whichever layer is active receives it.
        TestImages.drag((View) activity.mosaicView.getParent(), shown.left + x0 * scale, shown.top + y0 * scale,
                shown.left + x1 * scale, shown.top + y1 * scale);
    }

    /**
     * Sends one single-pointer event of the given action at (1, 1), stamped with the current
     * uptime.
     */
    private static void tap(View view, int action) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 1, 1, 0));
    }

    @Test
    public void mosaicCropAndBrushEndUpInTheSavedPicture() throws Exception {
        PhotoEditActivity activity = open(source);
        dragOnImage(activity, 50, 100, 100, 100);
        assertFalse(activity.isUnchanged());
        // Reset reacts to raw touch events, so a full down and up pair is sent.
        tap(activity.tb_reset, MotionEvent.ACTION_DOWN);
        tap(activity.tb_reset, MotionEvent.ACTION_UP);
        assertTrue(activity.isUnchanged());

        dragOnImage(activity, 50, 100, 100, 100);
        activity.tb_brush.performClick();
        // The brush stroke runs along row 300 from x 20 to x 180 of the image.
        dragOnImage(activity, 20, 300, 180, 300);
        activity.tb_crop.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Dragging the crop's left edge from x 0 to x 20 trims 20 columns, which leaves the 180 px
        // width checked below.
        dragOnImage(activity, 0, 200, 20, 200);

        // Back with unsaved edits asks first. The negative button keeps the editor open.
        activity.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.confirm_negative).performClick();
        assertFalse(activity.isFinishing());

        activity.toolbar.getRightText().performClick();
        TestImages.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(output, shadowOf(activity).getResultIntent().getStringExtra("extra_output"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(output));
        Bitmap saved = BitmapFactory.decodeFile(output);
        assertEquals(180, saved.getWidth());
        assertEquals(400, saved.getHeight());
        // The mosaic made a block of one colour at (72..80, 96..104), now 20 px further left.
        assertEquals(saved.getPixel(53, 100), saved.getPixel(54, 100));
        assertEquals(Color.RED, saved.getPixel(80, 300));
        // Saved x 130 is source x 150 after the 20 px crop shift, so the expected colour is built
        // from source point (150, 200).
        assertEquals(Color.rgb((150 * 5) & 255, (200 * 5) & 255, 80), saved.getPixel(130, 200));
    }

    @Test
    public void theEditorStartsCleanOnEachImageAndSurvivesAFailedSave() throws Exception {
        PhotoEditActivity activity = open(source);
        // Opening the crop tab and saving keeps the whole picture, to the last pixel row.
        activity.tb_crop.performClick();
        activity.toolbar.getRightText().performClick();
        TestImages.await(activity::isFinishing);
        Bitmap saved = BitmapFactory.decodeFile(output);
        assertEquals(200, saved.getWidth());
        assertEquals(400, saved.getHeight());

        activity = open(source);
        dragOnImage(activity, 50, 100, 100, 100);
        String other = TestImages.png(StoragePaths.captureDir + "/2.png", 100, 100);
        // Feeds a 100x100 image into the same activity. The paint layer's width changing to 100
        // shows that the new image loaded, and the earlier mosaic must be gone.
        activity.onNewIntent(new Intent().putExtra("file_path", other).putExtra("extra_output", output));
        PhotoEditActivity reopened = activity;
        TestImages.await(() -> reopened.mPaintView.getPaintBit().getWidth() == 100);
        assertTrue(activity.isUnchanged());

        // A text file with a .png name, so decoding it fails when the editor saves.
        File broken = new File(StoragePaths.captureDir, "3.png");
        try (FileWriter writer = new FileWriter(broken)) {
            writer.write("no picture");
        }
        activity = open(broken.getPath());
        activity.toolbar.getRightText().performClick();
        PhotoEditActivity failing = activity;
        // The failed save shows a toast, enables the save button again and leaves the editor open.
        TestImages.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(failing.toolbar.getRightText().isEnabled());
        assertFalse(failing.isFinishing());
    }
}
