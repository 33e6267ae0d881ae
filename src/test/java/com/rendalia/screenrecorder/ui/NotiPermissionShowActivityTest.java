/*
 * Drives the settings page of MainActivity through both permission rows under Robolectric. The
 * overlay row opens PermissionActivity. Once that returns RESULT_OK with the overlay allowed, one
 * FloatMenuView is shown and the row is hidden. The notification row opens the system listener
 * settings and, after a delay, NotiPermissionShowActivity, which names the app, animates a hand
 * and a switch icon, and then closes on a timer or on a tap. The idle calls between steps let that
 * delayed work run.
 */
package com.rendalia.screenrecorder.ui;

import static com.rendalia.screenrecorder.TestOverlays.idle;
import static com.rendalia.screenrecorder.TestOverlays.overlays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.TestOverlays;
import com.rendalia.screenrecorder.widget.FloatMenuView;

import mobi.melvono.permissionsdk.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class NotiPermissionShowActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Pops the application's started-activity queue until it reaches an intent aimed at the given
     * class, discarding the others; it expects such an intent to be queued.
     */
    private Intent nextStarted(Class<?> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (!type.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent;
    }

    @Test
    public void settingsRowsGrantTheOverlayForTheBallAndShowTheNotificationHint() throws Exception {
        // Clears the overlay record so that the count of floating balls below starts from zero.
        TestOverlays.reset();
        // With the overlay denied, the settings page shows the overlay row to click.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tb_setting).performClick();
        idle(600);

        // The overlay row: Settings, a grant there, and the ball.
        main.findViewById(R.id.permission_float_window).performClick();
        // Builds the PermissionActivity from the intent the row started, so it can stand in for
        // the request.
        PermissionActivity host = Robolectric.buildActivity(PermissionActivity.class, nextStarted(PermissionActivity.class)).setup().get();
        // The grant is set before the result arrives, so the result handler finds the overlay
        // allowed.
        ShadowSettings.setCanDrawOverlays(true);
        // Answers the request that the host started with RESULT_OK, as if the user came back from
        // Settings.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle(1500);
        assertEquals(1, overlays(FloatMenuView.class).size());
        assertEquals(View.GONE, main.findViewById(R.id.permission_float_window).getVisibility());

        // The notification row: the system page, then a second later the hint over it.
        main.findViewById(R.id.permission_notification).performClick();
        // The notification row starts the system page for a result from MainActivity itself.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        idle(1000);
        // The hint activity exists only after the idle(1000) wait, so it is looked up after the
        // wait.
        Intent hint = nextStarted(NotiPermissionShowActivity.class);
        NotiPermissionShowActivity page = Robolectric.buildActivity(NotiPermissionShowActivity.class, hint).setup().get();
        assertTrue(((TextView) page.findViewById(R.id.tv_msg)).getText().toString().contains(page.getString(R.string.my_app_name)));
        ImageView button = page.findViewById(R.id.iv_button);
        // After 800 ms the hand is showing and the button background has switched to the open
        // icon.
        idle(800);
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_hand).getVisibility());
        assertEquals(R.drawable.setting_open_icon, shadowOf(button.getBackground()).getCreatedFromResId());
        // The page is still open 2400 ms after setup and is finishing by 4600 ms, which bounds its
        // self-close delay between those two times.
        idle(1600);
        assertFalse(page.isFinishing());
        idle(2200);
        assertTrue(page.isFinishing());

        // A fresh page from the same intent closes at once when its root is tapped, without
        // waiting for the timer.
        page = Robolectric.buildActivity(NotiPermissionShowActivity.class, hint).setup().get();
        page.findViewById(R.id.rl_root).performClick();
        assertTrue(page.isFinishing());
    }
}
