/*
 * Tests VideoPreviewActivity on a fresh 60-second "holiday" video made in setUp. One test checks
 * that the title shows the name, playback starts, and delete-with-confirm removes the file,
 * records the event and finishes the activity. Another checks that the playback position survives
 * recreation. A third opens a path with no file and checks that the main looper settles instead of
 * retrying without end. Players and delete events are gathered in setUp and released in tearDown
 * as in the other activity test.
 */
package com.rendalia.screenrecorder.alivideo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import com.rendalia.base.extras.VideoExtras;
import com.rendalia.screenrecorder.alivideo.R;
import com.rendalia.screenrecorder.alivideo.TestMedia;

import java.io.File;
import java.time.Duration;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VideoPreviewActivityTest {
    private List<MediaPlayer> players;
    private TestMedia.Events events;
    private String path;

    @Before
    public void setUp() throws Exception {
        TestMedia.runIoInline();
        players = TestMedia.players();
        path = TestMedia.video("holiday", 60_000);
        events = new TestMedia.Events();
    }

    @After
    public void tearDown() {
        events.stop();
        RxJavaPlugins.reset();
    }

    /**
     * Starts the activity with the shared path under VIDEO_PATH_KEY and drives it to the resumed,
     * visible state.
     */
    private ActivityController<VideoPreviewActivity> open() {
        Intent intent = new Intent().putExtra(VideoExtras.VIDEO_PATH_KEY, path);
        return Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup();
    }

    /**
     * The newest player is the one in use; after recreation an earlier player may still sit in the
     * list before it.
     */
    private MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    @Test
    public void playsTheVideoAndDeletesIt() {
        VideoPreviewActivity activity = open().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("holiday", ((TextView) activity.findViewById(R.id.title_video_name)).getText().toString());
        assertTrue(lastPlayer().isPlaying());

        activity.findViewById(R.id.title_video_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.rendalia.base.base.R.id.confirm_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertEquals(path, events.deleted.get(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePositionSurvivesRecreation() {
        ActivityController<VideoPreviewActivity> controller = open();
        // Advances the main looper's clock by 3 s while the video plays, so the position is about
        // 3000 ms when the activity is torn down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastPlayer().isPlaying());
        // A new activity starting from 0 would fail this check; at least 3000 ms means the saved
        // position was restored.
        assertTrue(lastPlayer().getCurrentPosition() >= 3000);
    }

    @Test
    public void aVideoThatCannotBeOpenedIsNotPreparedOverAndOver() {
        // Swapping "holiday" for "gone" gives a path in the same folder for which no file was
        // made.
        Intent intent = new Intent().putExtra(VideoExtras.VIDEO_PATH_KEY, path.replace("holiday", "gone"));
        Robolectric.buildActivity(VideoPreviewActivity.class, intent).create().start().resume();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs at most 100 tasks; an activity that keeps re-posting its prepare after each failure
        // never empties the queue, so the loop stops at 100 and the assertion fails.
        for (int i = 0; i < 100 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        assertTrue(looper.isIdle());
    }
}
