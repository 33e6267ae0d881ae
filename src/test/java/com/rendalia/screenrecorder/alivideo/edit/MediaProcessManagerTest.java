/*
 * Checks that MediaProcessManager's removeMiddle and mergeVideos copy the samples registered with
 * Robolectric's media extractor shadow into the output file and report through ExportCallback.
 * setUp makes RxJava's io scheduler run work inline, so each call does its copying at once, and
 * idling the main looper afterwards delivers the callbacks posted there. The media helpers give
 * each track one sample whose bytes are the file name plus "v" or "a", so the output's text shows
 * which samples were kept and in what order. tearDown resets the RxJava plugins so no later test
 * inherits the inline scheduler.
 */
package com.rendalia.screenrecorder.alivideo.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.screenrecorder.alivideo.TestMedia;
import com.rendalia.screenrecorder.alivideo.model.ExportCallback;
import com.rendalia.screenrecorder.alivideo.model.MediaInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaProcessManagerTest {

    /**
     * Keeps every callback it receives: progress values in arrival order, flags for start and
     * success, and the last error.
     */
    private static class Recorder implements ExportCallback {
        final List<Integer> progress = new ArrayList<>();
        boolean started;
        boolean succeeded;
        Throwable error;

        @Override
        public void onStart() {
            started = true;
        }

        @Override
        public void onProgress(int percent) {
            progress.add(percent);
        }

        @Override
        public void onSuccess() {
            succeeded = true;
        }

        @Override
        public void onError(Throwable t) {
            error = t;
        }
    }

    /**
     * The output goes in the edit folder, which setUp creates, since the folder StoragePaths names
     * is not sure to exist yet.
     */
    private final String out = new File(StoragePaths.videoEditDir, "out.mp4").getPath();

    @Before
    public void setUp() {
        TestMedia.runIoInline();
        new File(StoragePaths.videoEditDir).mkdirs();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    /**
     * Only path and a 4000 ms duration are set; every other MediaInfo field keeps its default.
     */
    private static MediaInfo clip(String path) {
        MediaInfo info = new MediaInfo();
        info.path = path;
        info.duration = 4000;
        return info;
    }

    @Test
    public void clipAndMergeCopyTheSamplesAndReportSuccess() throws Exception {
        String a = TestMedia.video("a", 4000);
        String b = TestMedia.video("b", 4000);

        Recorder clip = new Recorder();
        // Bounds are in microseconds, so the span from 1 s to 2 s is removed. Both of a's samples
        // sit at time 0, before that span, so both stay and the output reads "av" then "aa".
        MediaProcessManager.getInstance().removeMiddle(a, out, 1_000_000, 2_000_000, clip);
        // Runs the callbacks that the inline work posted to the main looper; the assertions below
        // read the values those callbacks set.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(clip.started && clip.succeeded);
        assertNull(clip.error);
        assertFalse(clip.progress.isEmpty());
        assertEquals("avaa", TestMedia.read(out));

        Recorder merge = new Recorder();
        // Clips are joined in list order, b before a, each file adding its video sample and then
        // its audio one: "bvba" followed by "avaa".
        MediaProcessManager.getInstance().mergeVideos(Arrays.asList(clip(b), clip(a)), out, merge);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(merge.started && merge.succeeded);
        assertFalse(merge.progress.isEmpty());
        assertEquals("bvbaavaa", TestMedia.read(out));
    }

    @Test
    public void failuresReachOnError() throws Exception {
        Recorder noTracks = new Recorder();
        // Nothing was written or registered at this path, so the extractor finds no track and the
        // failure has to reach onError.
        String empty = new File(StoragePaths.recordDir, "empty.mp4").getPath();
        MediaProcessManager.getInstance().removeMiddle(empty, out, 1_000_000, 2_000_000, noTracks);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(noTracks.error);
        assertFalse(noTracks.succeeded);

        Recorder unwritable = new Recorder();
        String a = TestMedia.video("a", 4000);
        // The output folder does not exist, so the merge cannot create its file.
        MediaProcessManager.getInstance().mergeVideos(Arrays.asList(clip(a)), "/no/such/dir/out.mp4", unwritable);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(unwritable.error);
        assertFalse(unwritable.succeeded);
    }

    /** A recording with a single track of the given type, whose one sample is the name's bytes. */
    private static String oneTrack(String name, String mime) throws Exception {
        String path = new File(StoragePaths.recordDir, name + ".mp4").getPath();
        Files.write(new File(path).toPath(), new byte[16]);
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64);
        // Unlike the TestMedia recordings, the format has no duration and no player or metadata
        // info is registered for the path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, name.getBytes());
        return path;
    }

    @Test
    public void mergeSkipsATrackThatAFileOrTheOutputLacks() throws Exception {
        String a = TestMedia.video("a", 4000);
        String sound = oneTrack("s", "audio/mp4a-latm");
        String picture = oneTrack("p", "video/avc");

        Recorder audioOnlyLater = new Recorder();
        // a gives the output a video and an audio track; the later file has audio only, so just
        // its sample "s" is appended after "av" and "aa", without an error.
        MediaProcessManager.getInstance().mergeVideos(Arrays.asList(clip(a), clip(sound)), out, audioOnlyLater);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(audioOnlyLater.error);
        assertEquals("avaas", TestMedia.read(out));

        Recorder noAudioFirst = new Recorder();
        // The output takes its tracks from the first file, which has video only, so a's audio
        // sample "aa" has no track to go into and is dropped: "p" then "av".
        MediaProcessManager.getInstance().mergeVideos(Arrays.asList(clip(picture), clip(a)), out, noAudioFirst);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(noAudioFirst.error);
        assertEquals("pav", TestMedia.read(out));
    }
}
