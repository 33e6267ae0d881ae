/*
 * Checks how the ImageInfoManager singleton lists and counts pictures written into the pictures,
 * capture and edit directories. Both calls answer through a Callback, and the test waits on
 * TestImages.await for the answer rather than expecting it before the call returns. The fixture
 * mixes sizes on both sides of 50 pixels, distinct modification times and a text file with a .png
 * name, so the expected lists show which files are kept and in what order.
 */
package com.rendalia.screenrecorder.floatball;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.callback.Callback;
import com.rendalia.screenrecorder.TestImages;
import com.rendalia.screenrecorder.model.ImageItem;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageInfoManagerTest {
    private final ImageInfoManager manager = ImageInfoManager.ImageInfoManagerHolder.getInstance();

    private static String png(String path, int w, int h, long modified) throws Exception {
        TestImages.png(path, w, h);
        // Set after writing, because the write stamps the current time; the expected newest-first
        // order rests on these values.
        new File(path).setLastModified(modified);
        return path;
    }

    /**
     * Gathers the paths in the order the callback gives them; done marks completion, since
     * onResult may come after loadImages returns.
     */
    private List<String> load(int type) throws InterruptedException {
        List<String> paths = new ArrayList<>();
        List<Boolean> done = new ArrayList<>();
        manager.loadImages(type, new Callback<List<ImageItem>>() {
            @Override
            public void onResult(List<ImageItem> result) {
                for (ImageItem item : result) {
                    paths.add(item.getPath());
                }
                done.add(true);
            }

            @Override
            public void onError(Object errObj) {
            }
        });
        TestImages.await(() -> !done.isEmpty());
        return paths;
    }

    @Test
    public void listsPicturesOfAtLeast50NewestFirstWithCounts() throws Exception {
        // Cleared first so only the files written below can appear in the lists and counts.
        TestImages.clearPictures();
        String oldest = png(StoragePaths.captureDir + "/1.png", 50, 50, 1_000_000);
        String middle = png(StoragePaths.picturesDir + "/2.png", 80, 60, 2_000_000);
        String newest = png(StoragePaths.editDir + "/3.png", 300, 90, 3_000_000);
        // These two have one side of 49 pixels, just under 50, and are expected in no list and no
        // count.
        png(StoragePaths.captureDir + "/4.png", 49, 800, 4_000_000);
        png(StoragePaths.editDir + "/5.png", 800, 49, 5_000_000);
        // Text under an image name cannot be decoded as a picture and is expected nowhere.
        try (FileWriter writer = new FileWriter(StoragePaths.editDir + "/6.png")) {
            writer.write("no picture");
        }

        // Type 1 takes all three kept pictures, ordered by modification time 3,000,000, 2,000,000,
        // then 1,000,000 ms; type 2 yields only the capture-directory one and type 3 only the
        // edit-directory one.
        assertEquals(Arrays.asList(newest, middle, oldest), load(1));
        assertEquals(Arrays.asList(oldest), load(2));
        assertEquals(Arrays.asList(newest), load(3));

        List<Integer[]> counts = new ArrayList<>();
        manager.countImages(new Callback<Integer[]>() {
            @Override
            public void onResult(Integer[] result) {
                counts.add(result);
            }

            @Override
            public void onError(Object errObj) {
            }
        }, StoragePaths.picturesDir, StoragePaths.captureDir, StoragePaths.editDir);
        TestImages.await(() -> !counts.isEmpty());
        // One count per directory, in the order passed: 3, 1 and 1 match the sizes of the type 1,
        // 2 and 3 lists above.
        assertArrayEquals(new Integer[]{3, 1, 1}, counts.get(0));
    }
}
