/*
 * Checks what happens when the small floating ball is dropped on the close zone. The phone
 * vibrates for 100 ms, and the ball, menu, cancel bar and shadow overlays all go away. The stored
 * close switch then decides whether MainActivity also finishes. setUp resets the overlays and
 * allows drawing, and tearDown turns the switch off again. dragToCloseZone makes a single drag
 * from the ball's spot at the right edge to a point above the bottom.
 */
package com.rendalia.screenrecorder.widget;

import static com.rendalia.screenrecorder.TestOverlays.idle;
import static com.rendalia.screenrecorder.TestOverlays.overlays;
import static com.rendalia.screenrecorder.TestOverlays.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import com.rendalia.base.util.DensityUtil;
import com.rendalia.base.util.DeviceUtils;
import com.rendalia.base.util.TemplatePrefs;
import com.rendalia.screenrecorder.TestOverlays;
import com.rendalia.screenrecorder.floatball.FloatBallManager;
import com.rendalia.screenrecorder.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ScreenMenuHomeViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestOverlays.reset();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        TemplatePrefs.putBoolean("recording_close_switch_states", false);
    }

    /** Drags the small ball from the right edge into the middle of the close zone above the bottom. */
    private void dragToCloseZone() {
        int w = DeviceUtils.getScreenWidth(app), h = DeviceUtils.getScreenHeight(app);
        ScreenMenuHomeView widget = overlays(ScreenMenuHomeView.class).get(0);
        // The drag ends at mid-width, dp2px(112 + 60) px above the bottom edge; at density 2 that
        // is 344 px up.
        touch(widget, w - 10, h / 2, w / 2, h - DensityUtil.dp2px(app, 112 + 60));
        idle(100);
    }

    @Test
    public void droppingTheBallOnTheCloseZoneHidesItAndWithTheSwitchOnExitsTheApp() throws Exception {
        TemplatePrefs.putBoolean("recording_close_switch_states", false);
        // A live MainActivity lets the test see whether the drop finishes it and whether a resume
        // shows the ball again.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(300);
        dragToCloseZone();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        assertTrue(overlays(View.class).stream().noneMatch(v -> v instanceof ScreenMenuHomeView || v instanceof FloatMenuView
                || v instanceof CancelBarView || v instanceof ShadowLayout));
        // With the switch off, only the overlays are hidden and the main screen keeps running.
        assertFalse(main.get().isFinishing());
        // It stays away when the main screen comes back.
        main.pause().resume();
        idle(300);
        assertTrue(overlays(FloatMenuView.class).isEmpty());

        TestOverlays.reset();
        TemplatePrefs.putBoolean("recording_close_switch_states", true);
        // After the overlays are reset, the ball is shown again directly, this time with the
        // switch on.
        FloatBallManager.getInstance().showWidgetIfAllowed(true);
        dragToCloseZone();
        assertTrue(overlays(ScreenMenuHomeView.class).isEmpty());
        // With the switch on, the same drop also finishes the main screen.
        assertTrue(main.get().isFinishing());
    }
}
