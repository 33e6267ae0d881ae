/*
 * Robolectric tests of the welcome screen and of the first-run setup. They check that the
 * package's launch intent opens WelcomeActivity, that defaults are written on the first start
 * without overwriting a later change, and that the terms checkbox controls whether the start
 * button opens MainActivity and stores the agreement. launch() builds the activity from that
 * launch intent, and next() takes the next started activity off the queue, so each started
 * activity can be checked only once. A stored agreement skips the terms and goes straight to the
 * main screen.
 */
package com.rendalia.screenrecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.rendalia.base.util.TemplatePrefs;
import com.rendalia.screenrecorder.App;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.encoder.RecordConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private WelcomeActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checking the component proves that the launcher entry points at the welcome screen, not
        // only that the class can be built.
        assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
    }

    private String next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Gives null when nothing was started since the last pop, which lets a refused tap be
        // checked with assertNull.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void firstLaunchSetsDefaultsOnceAndAcceptingTheTermsOpensTheMainScreen() {
        assertEquals("1280x720", RecordConfig.getResolution());
        assertEquals(2500, RecordConfig.getVideoBitRate());
        assertEquals(3, TemplatePrefs.getInt("RecordingCountDown", 0));
        // App.onCreate runs again after this change, and the value must survive it: "1920x1080"
        // stays instead of reverting to "1280x720", so defaults are written only when absent.
        RecordConfig.setResolution("1920x1080");
        ((App) app).onCreate();
        assertEquals("1920x1080", RecordConfig.getResolution());

        // With the flag cleared, the launch stays on the terms screen instead of forwarding at
        // once.
        TemplatePrefs.putBoolean("is_agreed_terms", false);
        WelcomeActivity welcome = launch();
        TextView terms = welcome.findViewById(R.id.terms_privacy_tv);
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // Clicking the single link opens the in-app web view with the terms address in its "url"
        // extra.
        links[0].onClick(terms);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivacyWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://terms.example/", web.getStringExtra("url"));

        // After this click the button starts nothing and stores no agreement.
        welcome.findViewById(R.id.cb_check).performClick();
        welcome.findViewById(R.id.recorder_now_tv).performClick();
        assertNull(next());
        assertFalse(TemplatePrefs.getBoolean("is_agreed_terms", false));

        // Ticking the box again lets the button store the agreement, start MainActivity and finish
        // the welcome screen.
        welcome.findViewById(R.id.cb_check).performClick();
        welcome.findViewById(R.id.recorder_now_tv).performClick();
        assertEquals(MainActivity.class.getName(), next());
        assertTrue(TemplatePrefs.getBoolean("is_agreed_terms", false));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void laterLaunchGoesStraightToTheMainScreen() {
        TemplatePrefs.putBoolean("is_agreed_terms", true);
        // With the agreement already stored, setup alone finishes the welcome screen and starts
        // MainActivity.
        assertTrue(launch().isFinishing());
        assertEquals(MainActivity.class.getName(), next());
    }
}
