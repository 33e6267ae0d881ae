/*
 * Checks that the last cell of the trim strip gets a frame from late in a 10 s recording. Frames
 * are registered only from 1 s to 9 s, so a cell asking for time 0 would keep an empty image;
 * TestMedia.await keeps running the main looper until the image is set and fails after 5 s.
 */
package com.rendalia.screenrecorder.alivideo.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rendalia.screenrecorder.alivideo.R;
import com.rendalia.screenrecorder.alivideo.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrimThumbnailAdapterTest {

    @Test
    public void theLastCellShowsAFrameFromTheEndOfTheVideo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String path = TestMedia.video("strip", 10_000);
        // Frames from one second on only: a strip that asks for time 0 everywhere stays empty.
        for (int second = 1; second < 10; second++) {
            ShadowMediaMetadataRetriever.addFrame(path, second * 1_000_000L, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        }
        FrameExtractor frames = new FrameExtractor();
        frames.setDataSource(path);
        TrimThumbnailAdapter adapter = new TrimThumbnailAdapter(context, 10_000_000, Integer.MAX_VALUE, frames, null);

        // A plain LinearLayout stands in as the parent the cell is inflated against.
        View cell = adapter.getView(adapter.getCount() - 1, null, new LinearLayout(context));
        ImageView thumbnail = cell.findViewById(R.id.aliyun_video_tailor_img_item);
        TestMedia.await(() -> thumbnail.getDrawable() != null);
    }
}
