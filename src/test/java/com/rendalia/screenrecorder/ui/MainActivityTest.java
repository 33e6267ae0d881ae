/*
 * Robolectric tests of the main screen. Each test builds MainActivity through setup(), then taps
 * its tab buttons or delivers new intents, and reads back the pager's current page, the recorder's
 * listener list, the activities it started and the dialogs it showed. Several tests share
 * process-wide state through singletons: the recorder manager, the permission manager, and
 * whatever TestRecording and TestOverlays hold. So those tests reset that state first, and a test
 * that turns recording on turns it off again at the end. firstRunWithoutStorage starts the screen
 * with storage denied and a fresh permission manager; explanations lists the titles of the
 * permission dialogs shown so far.
 */
package com.rendalia.screenrecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rendalia.base.base.permission.PermissionManager;
import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.widget.PermissionDialog;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.TestImages;
import com.rendalia.screenrecorder.TestOverlays;
import com.rendalia.screenrecorder.TestRecording;
import com.rendalia.screenrecorder.floatball.ScreenRecordManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tabsSwitchAndNotificationAndBallIntentsLandOnTheirTab() {
        // The pager holds three pages, which map to the tabs as video 0, image 1 and settings 2;
        // the clicks below check each mapping.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ViewPager pager = main.findViewById(R.id.fragment_container);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        main.findViewById(R.id.tb_image).performClick();
        assertEquals(1, pager.getCurrentItem());
        main.findViewById(R.id.tb_setting).performClick();
        assertEquals(2, pager.getCurrentItem());
        main.findViewById(R.id.tb_video).performClick();
        assertEquals(0, pager.getCurrentItem());

        // newIntent reaches the already running activity, so the same pager is checked again. The
        // "NotificationBar" values "settings" and "home" pick pages 2 and 0, and a "FloatWindow"
        // source carries its page in "Target".
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("NotificationBar", "settings"));
        assertEquals(2, pager.getCurrentItem());
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("NotificationBar", "home"));
        assertEquals(0, pager.getCurrentItem());
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("Source", "FloatWindow").putExtra("Target", "settings"));
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void aMainScreenClosedDuringARecordingLeavesNoListenerWithTheRecorder() throws Exception {
        // Clears recorder state that earlier tests may have left behind; recording(true) makes the
        // screen start while a recording runs.
        TestRecording.reset();
        TestOverlays.recording(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Reads the manager's private listener list by reflection; an open screen with a recording
        // running has two entries there. The same list object is checked after destroy, so the
        // assertion relies on the listeners being removed from this list.
        List<?> listeners = (List<?>) TestRecording.get(ScreenRecordManager.getInstance(), "listeners");
        assertEquals(2, listeners.size());
        controller.pause().stop().destroy();
        assertTrue(listeners.isEmpty());
        // Turned off so that later tests start without a recording.
        TestOverlays.recording(false);
    }

    @Test
    public void aboutInSettingsOpensTheWelcomePageWithTheVersionAndNoAcceptButton() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tb_setting).performClick();
        main.findViewById(R.id.other_about_item_view).performClick();
        // The row's click posts its work to the main looper; idling runs it before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), about.getComponent().getClassName());

        // The welcome page is built from the very intent the about row sent, so that intent's
        // extras decide what the page shows: it stays open, shows a version starting with "V", and
        // keeps recorder_now_tv invisible.
        WelcomeActivity page = Robolectric.buildActivity(WelcomeActivity.class, about).setup().get();
        assertFalse(page.isFinishing());
        TextView version = page.findViewById(R.id.tv_version);
        assertEquals(View.VISIBLE, version.getVisibility());
        assertTrue(version.getText().toString().startsWith("V"));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.recorder_now_tv).getVisibility());
    }

    @Test
    public void backOnTheFirstStorageExplanationLeavesTheRecordButtonWorking() throws Exception {
        TestRecording.reset();
        MainActivity main = firstRunWithoutStorage();
        // Back goes only to the storage explanation, found by its title text; any other permission
        // dialog, such as the overlay one, stays open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof PermissionDialog && dialog.isShowing() && app.getString(com.rendalia.base.base.R.string.permission_sdpermission_title).equals(
                    ((TextView) dialog.findViewById(com.rendalia.base.base.R.id.dialog_title)).getText().toString())) {
                dialog.onBackPressed();
            }
        }

        // After that Back the record button must still work: the next service intent carries
        // "Action_Record_Start", and the transparent permission activity is started to ask for
        // storage again.
        main.findViewById(R.id.main_video_record_button).performClick();
        assertEquals("Action_Record_Start", TestOverlays.runNextService());
        assertEquals(TransparentPermissionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The main screen's first start without storage. */
    private MainActivity firstRunWithoutStorage() throws Exception {
        // A new permission manager: an explanation another test left open would hold back the next.
        TestRecording.set(PermissionManager.class, "instance", null);
        // Both storage permissions are denied before the first start, so the screen takes its
        // no-storage path.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Titles of every PermissionDialog shown so far, read from dialog_title in the order the
     * dialogs were shown; the list is empty if none was shown.
     */
    private static List<String> explanations() {
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof PermissionDialog) {
                titles.add(((TextView) dialog.findViewById(com.rendalia.base.base.R.id.dialog_title)).getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void firstRunExplainsStorageAndOverlayOnceAndBackLeavesSelectModeThenAsksTwice() throws Exception {
        // The first start explains exactly two things, storage first and overlay second.
        firstRunWithoutStorage();
        assertEquals(Arrays.asList(app.getString(com.rendalia.base.base.R.string.permission_sdpermission_title),
                app.getString(com.rendalia.base.base.R.string.title_overlay_permission)), explanations());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }

        // The next start, still without either permission, explains nothing.
        TestImages.clearPictures();
        // One 60x60 picture in the capture folder gives the image grid a single cell; the grid
        // fills asynchronously, hence the await.
        TestImages.png(StoragePaths.captureDir + "/1.png", 60, 60);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getShownDialogs still holds the first start's two dialogs, so a count of 2 means this
        // second start showed no new explanation.
        assertEquals(2, explanations().size());
        RecyclerView grid = main.findViewById(R.id.rv_images);
        TestImages.await(() -> grid.getAdapter().getItemCount() == 1);
        // rl_float_image enters select mode, which shows the activity's edit bar.
        main.findViewById(R.id.rl_float_image).performClick();
        View editBar = main.findViewById(R.id.ll_image_controller);
        assertEquals(View.VISIBLE, editBar.getVisibility());
        // Three Back presses: the first leaves select mode, the second only shows the exit toast,
        // and the third finishes the activity.
        MainScreen.back(main);
        assertEquals(View.GONE, editBar.getVisibility());
        assertFalse(main.isFinishing());
        MainScreen.back(main);
        assertEquals(app.getString(R.string.toask_exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        MainScreen.back(main);
        assertTrue(main.isFinishing());
    }
}
