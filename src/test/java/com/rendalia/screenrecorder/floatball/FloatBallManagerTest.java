/*
 * Tests the floating ball's life as MainActivity and the recorder drive it. Without the overlay
 * permission no ball is added; after it is granted, resuming the main screen adds one shadow,
 * close bar, ball and menu, and resuming again adds none twice. After its delay the ball shrinks
 * to 0.6 scale, and a tap on it restores full size and opens the menu. With "hide while recording"
 * on and no countdown, starting a recording removes the ball and menu and stopping brings them
 * back. tearDown puts both prefs back to false and 3 so later tests don't inherit this test's
 * values.
 */
package com.rendalia.screenrecorder.floatball;

import static com.rendalia.screenrecorder.TestOverlays.idle;
import static com.rendalia.screenrecorder.TestOverlays.overlays;
import static com.rendalia.screenrecorder.TestOverlays.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;

import com.rendalia.base.base.Initializer;
import com.rendalia.base.util.DeviceUtils;
import com.rendalia.base.util.TemplatePrefs;
import com.rendalia.screenrecorder.TestOverlays;
import com.rendalia.screenrecorder.service.ScreenRecorderService;
import com.rendalia.screenrecorder.ui.MainActivity;
import com.rendalia.screenrecorder.ui.TransparentPermissionActivity;
import com.rendalia.screenrecorder.widget.CancelBarView;
import com.rendalia.screenrecorder.widget.FloatMenuView;
import com.rendalia.screenrecorder.widget.ScreenMenuHomeView;
import com.rendalia.screenrecorder.widget.ShadowLayout;

import java.lang.reflect.Field;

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
public class FloatBallManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestOverlays.reset();
    }

    @After
    public void tearDown() {
        TemplatePrefs.putBoolean("recording_hide_switch_states", false);
        TemplatePrefs.putInt("RecordingCountDown", 3);
    }

    @Test
    public void ballComesWithTheOverlayPermissionShrinksOpensItsMenuAndHidesWhileRecording() throws Exception {
        // No overlay permission yet, while storage is granted, so overlay permission is the only
        // thing keeping the ball away.
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(300);
        assertTrue(overlays(FloatMenuView.class).isEmpty());

        // Granted in the system's settings meanwhile: back on the main screen the ball comes.
        ShadowSettings.setCanDrawOverlays(true);
        // Pause then resume stands for coming back from the system settings.
        main.pause().resume();
        idle(300);
        // Shadow, close bar, small ball, then the menu on top.
        assertEquals(1, overlays(ShadowLayout.class).size());
        assertEquals(1, overlays(CancelBarView.class).size());
        assertEquals(1, overlays(FloatMenuView.class).size());
        ScreenMenuHomeView widget = overlays(ScreenMenuHomeView.class).get(0);
        FloatMenuView menu = overlays(FloatMenuView.class).get(0);
        // Coming back again adds nothing twice.
        main.pause().resume();
        idle(300);
        assertEquals(1, overlays(ScreenMenuHomeView.class).size());

        // Shrinks to the edge after its delay; a tap brings it back and opens the half circle.
        View ball = widget.getChildAt(0);
        // 2500 ms passes the shrink delay, after which the ball rests at 0.6 scale.
        idle(2500);
        assertEquals(0.6f, ball.getScaleX(), 0.01f);
        int w = DeviceUtils.getScreenWidth(app), h = DeviceUtils.getScreenHeight(app);
        // Down and up at the same point, 10 px from the right edge and halfway down, form a tap
        // where the shrunk ball is expected to rest.
        touch(widget, w - 10, h / 2, w - 10, h / 2);
        idle(50);
        assertEquals(1f, ball.getScaleX(), 0.01f);
        assertTrue(menu.isShowing());
        assertEquals(View.VISIBLE, menu.getOtherMenu().getVisibility());

        // With "hide while recording" on, a start removes the ball and the stop brings it back.
        TemplatePrefs.putBoolean("recording_hide_switch_states", true);
        // A countdown of 0 lets the recording start without waiting out the default 3.
        TemplatePrefs.putInt("RecordingCountDown", 0);
        ScreenRecorderService.startAction("Action_Record_Start");
        // startAction only queues the service start; this runs it.
        TestOverlays.runNextService();
        // The start waits on a static callback kept by TransparentPermissionActivity; it is read
        // by reflection with get(null) because the field is static, and initialize() lets the
        // start go on in this test.
        Field callback = TransparentPermissionActivity.class.getDeclaredField("recordCallback");
        callback.setAccessible(true);
        ((Initializer) callback.get(null)).initialize();
        idle(100);
        assertTrue(overlays(FloatMenuView.class).isEmpty());
        assertTrue(overlays(ScreenMenuHomeView.class).isEmpty());
        ScreenRecorderService.startAction("Action_Record_Stop");
        // The stop also goes through the service, so it too must be run before the overlays are
        // checked.
        TestOverlays.runNextService();
        idle(100);
        assertEquals(1, overlays(FloatMenuView.class).size());
        assertEquals(1, overlays(ScreenMenuHomeView.class).size());
    }
}
