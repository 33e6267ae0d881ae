/*
 * Drives VideoFinishActivity under Robolectric through its whole life. The test opens it on a
 * generated 5-second video and checks that the first MediaPlayer got that path and is paused. It
 * then clicks the preview overlay, the info button and delete-with-confirm, and finally destroys
 * the activity to see the player reach END. setUp gathers created players and delete events;
 * tearDown stops the event collection and resets RxJava plugins, so no hook carries into other
 * tests.
 */
package com.rendalia.screenrecorder.alivideo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.rendalia.base.extras.VideoExtras;
import com.rendalia.screenrecorder.alivideo.R;
import com.rendalia.screenrecorder.alivideo.TestMedia;

import java.io.File;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoFinishActivityTest {
    /**
     * Players created during the test, in creation order; index 0 is taken as the activity's own
     * player.
     */
    private List<MediaPlayer> players;
    private TestMedia.Events events;

    @Before
    public void setUp() {
        TestMedia.runIoInline();
        players = TestMedia.players();
        events = new TestMedia.Events();
    }

    @After
    public void tearDown() {
        // Event collection stops before the Rx hooks are reset, so the teardown order matches
        // setUp in reverse.
        events.stop();
        RxJavaPlugins.reset();
    }

    /**
     * NATIVE graphics and a fixed 360x640dp xhdpi screen give real, repeatable text measurement,
     * which the width and height checks on the info dialog rely on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void showsTheResultItsInfoAndDeletesIt() throws Exception {
        // A name that takes one line more at the info dialog's width than at its wider first measure.
        String path = TestMedia.video("vvvv_vvvv_vvvv_vvvv_vvvv", 5000);
        // setup() runs create, start, postCreate, resume and visible, so the player is created
        // before the looper idles.
        ActivityController<VideoFinishActivity> controller =
                Robolectric.buildActivity(VideoFinishActivity.class, new Intent().putExtra("VIDEO_PATH", path)).setup();
        VideoFinishActivity activity = controller.get();
        // Runs the main-looper tasks posted during startup so the player has been given its data
        // source.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = players.get(0);
        // The shadow keeps a DataSource rather than a string, so the path is wrapped the same way
        // before comparing.
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        assertFalse(player.isPlaying());

        ((PlayerView) activity.findViewById(R.id.play_view)).getOverlayFrameLayout().performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(path, preview.getStringExtra(VideoExtras.VIDEO_PATH_KEY));

        // getLatestDialog returns the most recently shown dialog, here the info dialog opened by
        // this click.
        activity.findViewById(R.id.iv_info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(com.rendalia.base.base.R.id.tv_name)).getText().toString().contains("vvvv_vvvv_vvvv_vvvv_vvvv.mp4"));
        assertTrue(((TextView) info.findViewById(com.rendalia.base.base.R.id.tv_duration)).getText().toString().contains("00:05"));
        // Lets the dialog lay out so widths and text layouts exist before they are measured.
        shadowOf(Looper.getMainLooper()).idle();
        View infoRoot = (View) info.findViewById(com.rendalia.base.base.R.id.iv_close).getParent();
        // At xhdpi the density is 2.0, so the dialog's root must be at least 280 * 2 = 560 px
        // wide.
        assertTrue(infoRoot.getWidth() >= 280 * activity.getResources().getDisplayMetrics().density);
        TextView size = (TextView) info.findViewById(com.rendalia.base.base.R.id.tv_size);
        // The size line must be exactly as tall as its text layout, so it is neither cut off nor
        // padded after the long name reflows at the dialog's final width.
        assertEquals(size.getLayout().getHeight(), size.getHeight());

        activity.findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.rendalia.base.base.R.id.confirm_positive).performClick();
        // Runs the deletion's posted work before checking the file, the event and the finishing
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertEquals(path, events.deleted.get(0));
        assertTrue(activity.isFinishing());

        // Taking the activity down must release its player, leaving the shadow in the END state.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
