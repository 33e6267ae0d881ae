package com.rendalia.screenrecorder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Picture files under the app's pictures folder, finger drags, and waiting for background tasks. */
public class TestImages {

    /** Empties pictures/ and makes captrue/ and edit/ again. */
    public static void clearPictures() {
        FileUtils.deleteRecursive(new File(StoragePaths.picturesDir));
        new File(StoragePaths.captureDir).mkdirs();
        new File(StoragePaths.editDir).mkdirs();
    }

    /** Writes a w x h PNG whose neighbouring pixels all differ: red steps with x, green with y. */
    public static String png(String path, int w, int h) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                bitmap.setPixel(x, y, Color.rgb((x * 5) & 255, (y * 5) & 255, 80));
            }
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A finger put down on the view at (x0, y0), moved in four steps to (x1, y1) and lifted. */
    public static void drag(View view, float x0, float y0, float x1, float y1) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++) {
            float x = x0 + (x1 - x0) * i / 4, y = y0 + (y1 - y0) * i / 4;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
