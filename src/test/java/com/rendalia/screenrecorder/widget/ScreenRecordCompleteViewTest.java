/*
 * Tests the popup shown after a recording is saved: its cover, play, edit, delete with confirm or
 * cancel, close, and a failed delete. setUp creates a 3000 ms test video, registers a cover frame
 * for it in the metadata retriever, grants storage permissions and lists the video in the
 * MediaStore fake. The test builds MainActivity and waits for the video's row. Each popup() call
 * invokes ScreenRecordManager's private showRecordingFloat with a MediaItem for the current path.
 * window() looks up the shown popup or dialog. tearDown resets the RxJava hooks and destroys
 * MainActivity.
 */
package com.rendalia.screenrecorder.widget;

import static com.rendalia.screenrecorder.TestRecording.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendalia.base.extras.VideoExtras;
import com.rendalia.base.model.MediaItem;
import com.rendalia.base.widget.CommonMessageConfirmView;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.TestRecording;
import com.rendalia.screenrecorder.alivideo.TestMedia;
import com.rendalia.screenrecorder.alivideo.model.MediaInfo;
import com.rendalia.screenrecorder.alivideo.ui.AliYunEditorActivity;
import com.rendalia.screenrecorder.alivideo.ui.VideoPreviewActivity;
import com.rendalia.screenrecorder.floatball.ScreenRecordManager;
import com.rendalia.screenrecorder.ui.MainActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordCompleteViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A small known bitmap, later compared with sameAs, so the popup's image can be proven to be
     * this frame.
     */
    private final Bitmap cover = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
    private ActivityController<MainActivity> main;
    private String path;

    @Before
    public void setUp() throws Exception {
        TestRecording.reset();
        TestMedia.runIoInline();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        path = TestMedia.video("recording", 3000);
        // Registers the cover as the frame at time 0 for this path, which the popup loads as its
        // cover image.
        ShadowMediaMetadataRetriever.addFrame(path, 0, cover);
        // MediaStore lists the recording, so the Videos tab has its row.
        TestRecording.Videos.setUp();
        TestRecording.Videos.paths.add(path);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        main.destroy();
    }

    @Test
    public void popupShowsTheCoverPlaysEditsDeletesAndCloses() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView rows = main.get().findViewById(R.id.video_recycler_view);
        // Waits for the single row so that the later drop to 0 proves the delete removed it.
        TestMedia.await(() -> rows.getAdapter().getItemCount() == 1);

        ScreenRecordCompleteView popup = popup();
        // Sharing is not supported, so its button is hidden as everywhere else.
        assertEquals(View.GONE, popup.findViewById(R.id.preview_video_share).getVisibility());
        assertTrue(cover.sameAs(((BitmapDrawable) ((ImageView) popup.findViewById(R.id.video_frame_view)).getDrawable()).getBitmap()));
        popup.findViewById(R.id.video_frame_view).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(path, play.getStringExtra(VideoExtras.VIDEO_PATH_KEY));
        // From the application context an activity needs a task of its own.
        assertNotEquals(0, play.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Playing the video dismisses the popup.
        assertNull(window(ScreenRecordCompleteView.class));

        popup().findViewById(R.id.preview_video_edit).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(AliYunEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertNotEquals(0, edit.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        List<MediaInfo> clips = edit.getParcelableArrayListExtra("key_media_info");
        // The editor receives the recording as the first clip in its media list.
        assertEquals(path, clips.get(0).path);
        assertNull(window(ScreenRecordCompleteView.class));

        // Delete asks first; cancel keeps the video, close then dismisses.
        popup = popup();
        popup.findViewById(R.id.preview_video_delete).performClick();
        CommonMessageConfirmView confirm = window(CommonMessageConfirmView.class);
        assertEquals(app.getString(R.string.dialog_delete_video_msg), text(confirm, R.id.float_desc));
        assertEquals(app.getString(R.string.dialog_delete_cancel), text(confirm, R.id.float_btn_left));
        assertEquals(app.getString(R.string.dialog_delete_sure), text(confirm, R.id.float_btn_right));
        confirm.findViewById(R.id.float_btn_left).performClick();
        assertNull(window(CommonMessageConfirmView.class));
        // Cancel leaves the file on disk.
        assertTrue(new File(path).exists());
        popup.findViewById(R.id.preview_video_window_close).performClick();
        assertNull(window(ScreenRecordCompleteView.class));

        popup().findViewById(R.id.preview_video_delete).performClick();
        window(CommonMessageConfirmView.class).findViewById(R.id.float_btn_right).performClick();
        // Runs the work the delete posted to the main thread before the file, row and toast are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.video_delete_msg_success), ShadowToast.getTextOfLatestToast());
        assertNull(window(ScreenRecordCompleteView.class));

        // A file that cannot be deleted (one the system keeps) is reported so, and no row is told gone.
        path = "/proc/version";
        // Events records delete notifications from here until stop(), so an empty list means no
        // row was reported removed.
        TestMedia.Events events = new TestMedia.Events();
        popup().findViewById(R.id.preview_video_delete).performClick();
        window(CommonMessageConfirmView.class).findViewById(R.id.float_btn_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        events.stop();
        assertTrue(events.deleted.isEmpty());
        assertEquals(app.getString(R.string.video_delete_msg_failure), ShadowToast.getTextOfLatestToast());
        assertNull(window(ScreenRecordCompleteView.class));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The popup as ScreenRecordManager shows it once the new video is scanned. */
    private ScreenRecordCompleteView popup() throws Exception {
        MediaItem item = new MediaItem();
        item.path = path;
        // The duration matches the 3000 ms length given to the test video.
        item.videoId = 7;
        item.duration = 3000;
        Method show = ScreenRecordManager.class.getDeclaredMethod("showRecordingFloat", MediaItem.class, String.class);
        show.setAccessible(true);
        show.invoke(ScreenRecordManager.getInstance(), item, path);
        // Idling lets the posted show run, so the window exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ScreenRecordCompleteView popup = window(ScreenRecordCompleteView.class);
        assertNotNull(popup);
        return popup;
    }
}
