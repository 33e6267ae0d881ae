/*
 * Checks the transparent page that puts up the overlay permission dialog from its "Title" and
 * "Content" extras. Allow hands off to a PermissionActivity, which opens the overlay settings
 * screen. On return with access granted, the static listener is called and the page finishes. Deny
 * finishes the page and leaves the listener uncalled.
 */
package com.rendalia.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.rendalia.base.base.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mobi.melvono.permissionsdk.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class TransparentEmptyPermissionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the page as the recorder does when a finished video can't pop up over other apps. */
    private TransparentEmptyPermissionActivity open() {
        Intent intent = new Intent(app, TransparentEmptyPermissionActivity.class)
                .putExtra("Title", app.getString(R.string.title_overlay_permission))
                .putExtra("Content", app.getString(R.string.content_overlay_permission));
        TransparentEmptyPermissionActivity page = Robolectric.buildActivity(TransparentEmptyPermissionActivity.class, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.title_overlay_permission), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        return page;
    }

    @Test
    public void overlayPageSendsToSettingsAndTellsTheGrantOrJustCloses() {
        List<String> heard = new ArrayList<>();
        // The listener is static, so the second page below reports to the same list, which is how
        // an extra call after deny would show up.
        TransparentEmptyPermissionActivity.setListener(() -> heard.add("granted"));
        // Starts with overlay access off, so the grant seen later can only come from the settings
        // round trip.
        ShadowSettings.setCanDrawOverlays(false);

        TransparentEmptyPermissionActivity page = open();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_allow).performClick();
        // The allow click starts PermissionActivity through the application; building it from that
        // intent makes it launch the settings screen for a result.
        PermissionActivity host = Robolectric.buildActivity(PermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Intent settings = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The result code is RESULT_CANCELED, so the listener firing shows the grant is read from
        // the overlay check, not from the code.
        shadowOf(host).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Runs work delayed by up to one second before the listener list is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[granted]", heard.toString());
        assertTrue(page.isFinishing());

        page = open();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_deny).performClick();
        assertTrue(page.isFinishing());
        // Still a single entry: the denied page finished without calling the listener.
        assertEquals("[granted]", heard.toString());
    }
}
