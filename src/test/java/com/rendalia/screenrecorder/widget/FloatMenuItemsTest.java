/*
 * Drives the floating ball's half-circle menu through real touch events on its overlay windows.
 * setUp clears the overlays, allows overlay drawing, grants storage permissions, adds the ball
 * widget and keeps its FloatMenuView. tap opens the menu from the small ball at the middle of the
 * right edge when the menu is closed, then hands an item to tapAt, which touches the item's
 * centre. assertItems reads each item's scale and alpha. One test repeats open and close to check
 * that the items appear and vanish every time. The other checks what each item does when idle and
 * while recording.
 */
package com.rendalia.screenrecorder.widget;

import static com.rendalia.screenrecorder.TestOverlays.idle;
import static com.rendalia.screenrecorder.TestOverlays.overlays;
import static com.rendalia.screenrecorder.TestOverlays.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.rendalia.base.ui.TransparentScreenCaptureActivity;
import com.rendalia.base.util.DeviceUtils;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.TestOverlays;
import com.rendalia.screenrecorder.floatball.FloatBallManager;
import com.rendalia.screenrecorder.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class FloatMenuItemsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FloatMenuView menu;

    @Before
    public void setUp() throws Exception {
        TestOverlays.reset();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FloatBallManager.getInstance().addFloatWidget(false, false);
        idle(100);
        menu = FloatBallManager.getInstance().getBallView();
    }

    @After
    public void tearDown() throws Exception {
        // Turns the simulated recording state off so the next test starts idle.
        TestOverlays.recording(false);
    }

    /**
     * Opens the half circle with a tap on the small ball unless it is open, then taps item 1, 2 or
     * 3 where it lies (0: none). Both views ignore a press within their interval of the last one
     * (wall time).
     */
    private void tap(int item) throws InterruptedException {
        // A press that comes too soon after the last one is ignored, and the interval is measured
        // in wall time, so a real sleep is needed; idling the looper would not be enough.
        Thread.sleep(ScreenMenuHomeView.clickIntervalMillis);
        if (!menu.isShowing()) {
            int w = DeviceUtils.getScreenWidth(app), h = DeviceUtils.getScreenHeight(app);
            // The start and end points are equal, so this is a tap rather than a drag, at the
            // ball's spot 10 px inside the right edge at half the screen height.
            touch(overlays(ScreenMenuHomeView.class).get(0), w - 10, h / 2, w - 10, h / 2);
            // Lets the opening animation finish before isShowing is checked.
            idle(300);
        }
        assertTrue(menu.isShowing());
        if (item > 0) {
            // Items are 1-based here, and children 0 to 2 of the other menu are the three items;
            // child 3 is the ball, which closes the menu.
            tapAt(menu.getOtherMenu().getChildAt(item - 1));
        }
    }

    private void tapAt(View child) {
        // The centre is taken in the other menu's coordinates because that is the view the touch
        // is sent to.
        int x = (child.getLeft() + child.getRight()) / 2, y = (child.getTop() + child.getBottom()) / 2;
        touch(menu.getOtherMenu(), x, y, x, y);
        idle(400);
    }

    /** Items 1 to 3 are all at full size and opacity (shown), or all at none (hidden). */
    private void assertItems(float shown) {
        for (int i = 0; i < 3; i++) {
            View item = menu.getOtherMenu().getChildAt(i);
            // The 0.01 tolerance absorbs float residue left by the scale and fade animations.
            assertEquals(shown, item.getScaleX(), 0.01f);
            assertEquals(shown, item.getAlpha(), 0.01f);
        }
    }

    @Test
    public void everyOpenShowsTheThreeItemsAndEveryCloseHidesThem() throws Exception {
        for (int open = 0; open < 3; open++) {
            tap(0); // opens the menu only
            assertItems(1f);
            tapAt(menu.getOtherMenu().getChildAt(3)); // the ball in the open menu closes it
            assertFalse(menu.isShowing());
            assertItems(0f);
        }
    }

    private int icon(int item) {
        // Compares the item by the drawable resource it was created from, so icon swaps can be
        // checked by resource ID.
        return shadowOf(((ImageView) menu.getOtherMenu().getChildAt(item - 1)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void itemsScreenshotRecordAndSettingsWhenIdlePauseStopAndPaintWhileRecording() throws Exception {
        tap(1);
        // When idle, item 1 takes a screenshot, which starts with the capture consent activity.
        assertEquals(TransparentScreenCaptureActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        tap(2);
        // When idle, item 2 starts the recording service with the start action.
        assertEquals("Action_Record_Start", shadowOf(app).getNextStartedService().getAction());
        tap(3);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
        // Item 3 opens the main screen with a "settings" target.
        assertEquals("settings", settings.getStringExtra("Target"));

        // The service puts the ball into recording once the recording begins.
        TestOverlays.recording(true);
        // Switching to recording swaps items 2 and 3 to the stop and paint icons, as the next two
        // checks show.
        menu.startRecording(true);
        assertEquals(R.drawable.recording_stop_icon, icon(2));
        assertEquals(R.drawable.recording_paint_icon, icon(3));
        tap(1);
        // Running the service lets it update the pause item; the second tap on item 1 can then
        // only continue if that update has happened.
        assertEquals("Action_Record_Pause", TestOverlays.runNextService());
        idle(10); // the service's change of the pause item is posted
        tap(1);
        assertEquals("Action_Record_Continue", TestOverlays.runNextService());
        tap(2);
        assertEquals("Action_Record_Stop", shadowOf(app).getNextStartedService().getAction());
        tap(3);
        // While recording, item 3 opens the paint panel as a single overlay.
        assertEquals(1, overlays(PaintFloatingView.class).size());
    }
}
