package com.rendalia.screenrecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.rendalia.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tabsSwitchAndNotificationAndBallIntentsLandOnTheirTab() {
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

        controller.newIntent(new Intent(app, MainActivity.class).putExtra("NotificationBar", "settings"));
        assertEquals(2, pager.getCurrentItem());
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("NotificationBar", "home"));
        assertEquals(0, pager.getCurrentItem());
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("Source", "FloatWindow").putExtra("Target", "settings"));
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void aboutInSettingsOpensTheWelcomePageWithTheVersionAndNoAcceptButton() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tb_setting).performClick();
        main.findViewById(R.id.other_about_item_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), about.getComponent().getClassName());

        WelcomeActivity page = Robolectric.buildActivity(WelcomeActivity.class, about).setup().get();
        assertFalse(page.isFinishing());
        TextView version = page.findViewById(R.id.tv_version);
        assertEquals(View.VISIBLE, version.getVisibility());
        assertTrue(version.getText().toString().startsWith("V"));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.recorder_now_tv).getVisibility());
    }
}
