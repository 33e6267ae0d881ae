package com.rendalia.screenrecorder;

import static org.junit.Assert.assertEquals;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.screenrecorder.alivideo.TestMedia;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoUtilTest.ShadowExtractorAtOffset.class)
public class VideoUtilTest {

    /** Puts each sample at the offset given, as the platform's extractor does; Robolectric's appends it. */
    @Implements(MediaExtractor.class)
    public static class ShadowExtractorAtOffset extends ShadowMediaExtractor {
        @Implementation
        @Override
        protected int readSampleData(ByteBuffer buffer, int offset) {
            buffer.position(offset);
            return super.readSampleData(buffer, offset);
        }
    }

    /** A recording without sound: one video sample, the name's letter followed by "v". */
    private static String silent(String name) throws IOException {
        File file = new File(StoragePaths.recordDir, name + ".mp4");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[16]);
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 360);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, (name + "v").getBytes());
        return file.getPath();
    }

    @Test
    public void mergeKeepsEveryFilesVideoWhetherOrNotItHasSound() throws Exception {
        String out = new File(StoragePaths.recordDir, "merged.mp4").getPath();
        String a = TestMedia.video("a", 1000), b = silent("b"), c = TestMedia.video("c", 1000);
        // Sound, none, sound: the silent file adds its video only.
        VideoUtil.mergeVideos(new ArrayList<>(Arrays.asList(a, b, c)), out);
        assertEquals("avaabvcvca", TestMedia.read(out));
        // No sound first: the output takes the first file's tracks, so the later file adds only its video.
        VideoUtil.mergeVideos(new ArrayList<>(Arrays.asList(b, a)), out);
        assertEquals("bvav", TestMedia.read(out));
    }
}
