/*
 * Tests the main screen's settings page: its option pickers, switches, countdown, storage dialog,
 * permission rows and about row. The screen opens either through MainScreen.open, with storage
 * granted, or through MainScreen.start, with whatever permissions the app has. open() then
 * switches to the settings tab and keeps the page's view. pick() taps a row, finds the
 * SingleSelectDialog among the activity's fragments, lays out its list and taps one option.
 * Results are checked both in RecordConfig or TemplatePrefs and in the row's own text.
 */
package com.rendalia.screenrecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rendalia.base.service.NotificationsCollectorService;
import com.rendalia.base.util.TemplatePrefs;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.dialog.SdcardAvailableDialog;
import com.rendalia.screenrecorder.dialog.SingleSelectDialog;
import com.rendalia.screenrecorder.encoder.RecordConfig;
import com.rendalia.screenrecorder.floatball.ScreenRecordManager;

import mobi.melvono.permissionsdk.PermissionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainSettingFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private View page;

    /** The switches' and countdown's first-start values (TemplatePrefs outlive a test); no screen open. */
    @Before
    @After
    public void resetSwitches() {
        ScreenRecordManager.resetSwitchStates();
        MainScreen.close();
    }

    private void open(MainActivity activity) {
        main = activity;
        main.findViewById(R.id.tb_setting).performClick();
        page = MainScreen.page(main, MainSettingFragment.class).getView();
    }

    /**
     * Text of the TextView with the given id inside the row view row.
     */
    private String text(int row, int id) {
        return ((TextView) page.findViewById(row).findViewById(id)).getText().toString();
    }

    /** Taps the row and picks the option at position in the list it opens. */
    private void pick(int row, int position) {
        page.findViewById(row).performClick();
        MainScreen.idle(0);
        // The option list lives in a dialog fragment, found like a page among the activity's
        // fragments. It must be measured and laid out at 400x1000 before any holder exists.
        RecyclerView options = MainScreen.page(main, SingleSelectDialog.class).getView().findViewById(R.id.single_select_recycler_view);
        options.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 400, 1000);
        options.findViewHolderForAdapterPosition(position).itemView.performClick();
        MainScreen.idle(0);
    }

    @Test
    public void videoPickersStoreWhatTheRecorderReadsAndShowItOnTheRow() {
        open(MainScreen.open());
        // Option positions used here: resolution 0 is 1920x1080, and fps 0 is 60.
        pick(R.id.resolution_item_view, 0);
        assertEquals("1920x1080", RecordConfig.getResolution());
        assertEquals("1080p (1920x1080)", text(R.id.resolution_item_view, R.id.item_parameter));
        pick(R.id.quality_item_view, 3);
        // Quality option 3 stores 1000, and the row shows it as "Low (1 Mbps)".
        assertEquals(1000, RecordConfig.getVideoBitRate());
        assertEquals("Low (1 Mbps)", text(R.id.quality_item_view, R.id.item_parameter));
        pick(R.id.fps_item_view, 0);
        assertEquals(60, RecordConfig.getFrameRate());
        assertEquals("60 fps", text(R.id.fps_item_view, R.id.item_parameter));
        pick(R.id.orientation_item_view, 1);
        // Orientation option 1 is stored as the string "1" and shown as Landscape.
        assertEquals("1", RecordConfig.getOrientation());
        assertEquals("Landscape", text(R.id.orientation_item_view, R.id.item_parameter));
    }

    @Test
    public void locationShowsSpaceAndTimeLeftAndSwitchesAndCountdownStoreTheirSettings() {
        open(MainScreen.open());
        // The location row opens SdcardAvailableDialog, which reports both free space and the
        // recording time left.
        page.findViewById(R.id.location_item_view).performClick();
        MainScreen.idle(0);
        View location = MainScreen.page(main, SdcardAvailableDialog.class).getView();
        assertTrue(((TextView) location.findViewById(R.id.storage_available)).getText().toString().startsWith("Free space: "));
        assertTrue(((TextView) location.findViewById(R.id.time_available)).getText().toString().startsWith("Recording time left: "));

        // One click flips each switch's preference from its first-start value: hide and close then
        // read true, while audio reads false and shows the recording_silent_tips toast.
        page.findViewById(R.id.recording_hide_item_view).performClick();
        assertTrue(TemplatePrefs.getBoolean("recording_hide_switch_states", false));
        page.findViewById(R.id.recording_close_item_view).performClick();
        assertTrue(TemplatePrefs.getBoolean("recording_close_switch_states", false));
        page.findViewById(R.id.recording_audio_item_view).performClick();
        assertEquals(false, TemplatePrefs.getBoolean("recording_audio_switch_states", true));
        assertEquals(main.getString(R.string.recording_silent_tips), ShadowToast.getTextOfLatestToast());
        // Countdown option 2 stores 5 under "RecordingCountDown", and the row shows "Countdown: 5
        // s".
        pick(R.id.recording_countdown_item_view, 2);
        assertEquals(5, TemplatePrefs.getInt("RecordingCountDown", 3));
        assertEquals("Countdown: 5 s", text(R.id.recording_countdown_item_view, R.id.item_content));
    }

    @Test
    public void aRowHiddenAtStartShowsWhenItsPermissionIsRevokedAndAsksForIt() {
        open(MainScreen.open());
        MainScreen.idle(500);
        // With storage granted, the storage row stays GONE after 500 ms of looper time.
        assertEquals(View.GONE, page.findViewById(R.id.permission_sd_card).getVisibility());
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Permissions are revoked while the screen is stopped; when it resumes, the row shows
        // again, and tapping it starts PermissionActivity.
        MainScreen.leaveAndReturn();
        MainScreen.idle(500);
        assertEquals(View.VISIBLE, page.findViewById(R.id.permission_sd_card).getVisibility());
        page.findViewById(R.id.permission_sd_card).performClick();
        assertEquals(PermissionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permissionRowsShowWhileMissingAndAskAndAboutOpensTheWelcomePage() {
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).denyPermissions(storage);
        // start() rather than open() keeps storage denied; gray_view is visible at this point and
        // gone once all three permission rows are hidden.
        open(MainScreen.start());
        MainScreen.idle(500);
        assertEquals(View.VISIBLE, page.findViewById(R.id.gray_view).getVisibility());

        page.findViewById(R.id.permission_sd_card).performClick();
        // The permission activity is built from the intent the row sent, and both permissions are
        // granted. It then gets the granted result under request code 256, after which the storage
        // row hides.
        PermissionActivity ask = Robolectric.buildActivity(PermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(app).grantPermissions(storage);
        ask.onRequestPermissionsResult(256, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        MainScreen.idle(500);
        assertEquals(View.GONE, page.findViewById(R.id.permission_sd_card).getVisibility());

        page.findViewById(R.id.permission_float_window).performClick();
        // For the overlay row, PermissionActivity opens the system overlay settings for a result;
        // once canDrawOverlays is true and that result returns, the row is hidden after 1500 ms.
        PermissionActivity overlay = Robolectric.buildActivity(PermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Intent overlaySettings = shadowOf(overlay).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(overlay).receiveResult(overlaySettings, Activity.RESULT_OK, null);
        MainScreen.idle(1500);
        assertEquals(View.GONE, page.findViewById(R.id.permission_float_window).getVisibility());

        page.findViewById(R.id.permission_notification).performClick();
        // The notification row opens the listener settings directly; after 1000 ms
        // NotiPermissionShowActivity follows.
        Intent listenerSettings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", listenerSettings.getAction());
        MainScreen.idle(1000);
        assertEquals(NotiPermissionShowActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Listing the collector service as package/class in enabled_notification_listeners, then
        // returning the settings result, hides the notification row and with it gray_view.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationsCollectorService.class.getName());
        shadowOf(main).receiveResult(listenerSettings, Activity.RESULT_OK, null);
        MainScreen.idle(500);
        assertEquals(View.GONE, page.findViewById(R.id.permission_notification).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.gray_view).getVisibility());

        page.findViewById(R.id.other_about_item_view).performClick();
        WelcomeActivity about = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The welcome page's left toolbar button finishes it.
        about.findViewById(com.rendalia.base.base.R.id.toolbar_left).performClick();
        assertTrue(about.isFinishing());
    }
}
