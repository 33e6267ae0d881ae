/*
 * Drives PermissionManager and PermissionDialogHelper under Robolectric for the two storage
 * permissions and for the overlay permission, recording each callback in order. Each request
 * starts a PermissionActivity, which the tests build from the started intent. They answer it
 * through onRequestPermissionsResult or a simulated settings result, then check the callback
 * sequence and that the activity finishes. The cases are a full grant, a partial grant, a denial
 * sent to app settings, the overlay dialog's two buttons, the rationale dialog's texts, and a
 * denial with no activity to host the rationale.
 */
package com.rendalia.base.base.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.rendalia.base.base.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mobi.melvono.permissionsdk.PermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    /**
     * Both permissions are always requested together, so every answer carries two results in this
     * order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private Application app;
    /**
     * Each callback appends one word, so a test compares the whole sequence as a string such as
     * "[shown, denied]". JUnit makes a new test instance per test, so the list starts empty each
     * time.
     */
    private final List<String> heard = new ArrayList<>();
    private final PermissionManager.PermissionCallback callback = new PermissionManager.PermissionCallback() {
        @Override
        public void onGranted() {
            heard.add("granted");
        }

        @Override
        public void onDenied() {
            heard.add("denied");
        }

        @Override
        public void onDialogShown() {
            heard.add("shown");
        }

        @Override
        public void onCanceled() {
            heard.add("canceled");
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with both permissions denied, and the grants later in a test are
        // measured against this.
        shadowOf(app).denyPermissions(STORAGE);
    }

    /**
     * Takes the next activity the application was asked to start, asserts it is a
     * PermissionActivity, and runs it through setup so it issues its request.
     */
    private PermissionActivity nextPermissionActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
    }

    /**
     * Checks that the activity asked for exactly STORAGE, feeds back the given results in that
     * order, and requires the activity to finish afterwards.
     */
    private void answer(PermissionActivity activity, int... results) {
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(256, STORAGE, results);
        assertTrue(activity.isFinishing());
    }

    /**
     * Advances the main looper's clock, running any delayed work that falls due within the span.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void grantedRequestReportsGranted() {
        PermissionManager.getInstance().requestPermissions(app, STORAGE, callback);
        PermissionActivity activity = nextPermissionActivity();
        // The grant is applied before the answer arrives, so any state check made while handling
        // the result, and hasPermissions at the end, both see it.
        shadowOf(app).grantPermissions(STORAGE);
        answer(activity, GRANTED, GRANTED);
        assertEquals("[granted]", heard.toString());
        assertTrue(PermissionManager.getInstance().hasPermissions(app, STORAGE));
    }

    @Test
    public void deniedOrPartlyGrantedRequestReportsOnlyDenied() {
        // Only the second permission shows a rationale, and it is the denied one. A grant plus a
        // denial is reported as denied alone, with no grant callback.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[1], true);
        PermissionManager.getInstance().requestPermissions(app, STORAGE, callback);
        answer(nextPermissionActivity(), GRANTED, DENIED);
        assertEquals("[denied]", heard.toString());
    }

    @Test
    public void deniedForGoodGoesToSettingsAndReportsOnReturn() {
        // Runs twice, once with the permissions granted in settings and once without. Both rounds
        // return RESULT_CANCELED, so the outcome has to come from the real permission state, not
        // from the result code.
        for (boolean grantInSettings : new boolean[]{true, false}) {
            heard.clear();
            PermissionManager.getInstance().requestPermissions(app, STORAGE, callback);
            // Neither permission shows a rationale, so this denial leads to a second
            // PermissionActivity that hosts the app details settings screen.
            answer(nextPermissionActivity(), DENIED, DENIED);

            PermissionActivity settingsHost = nextPermissionActivity();
            Intent settings = shadowOf(settingsHost).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            if (grantInSettings) {
                shadowOf(app).grantPermissions(STORAGE);
            }
            shadowOf(settingsHost).receiveResult(settings, Activity.RESULT_CANCELED, null);
            assertEquals(grantInSettings ? "[granted]" : "[denied]", heard.toString());
            assertTrue(settingsHost.isFinishing());
            // Undoes the grant of the first round, since setUp runs only once per test.
            shadowOf(app).denyPermissions(STORAGE);
        }
    }

    @Test
    public void overlayDialogOpensOverlaySettingsAndReportsTheGrant() {
        // A plain activity hosts the dialog because a Dialog needs an activity window.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionManager.getInstance().requestOverlayPermissionDialog(host, callback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.title_overlay_permission),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        // onDialogShown fires as soon as the dialog appears, before any button is pressed.
        assertEquals("[shown]", heard.toString());

        // Allow starts another PermissionActivity, which opens the overlay settings screen for a
        // result.
        dialog.findViewById(R.id.dialog_btn_allow).performClick();
        PermissionActivity overlayHost = nextPermissionActivity();
        Intent settings = shadowOf(overlayHost).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // Overlay access is switched on while settings is open, so the check after return finds it
        // granted.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(overlayHost).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Runs main-looper work delayed by up to one second before the callbacks are checked.
        idle(1000);
        assertEquals("[shown, granted]", heard.toString());
        assertTrue(PermissionManager.getInstance().canDrawOverlays(app));

        heard.clear();
        // A second request through the same singleton; deny reports denied straight after shown.
        PermissionManager.getInstance().requestOverlayPermissionDialog(host, callback);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_deny).performClick();
        assertEquals("[shown, denied]", heard.toString());
    }

    @Test
    public void rationaleDialogShowsTitleContentDenyAndAllow() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Both permissions show a rationale, so after the denial the helper puts its explanation
        // dialog on the host activity.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[1], true);
        PermissionDialogHelper.InstanceHolder.getInstance().requestSdCardPermissionWithRationale(host, callback);
        answer(nextPermissionActivity(), DENIED, DENIED);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_sdpermission_title), text(dialog, R.id.dialog_title));
        assertEquals(app.getString(R.string.permission_sd_function_content), text(dialog, R.id.dialog_content));
        assertEquals(app.getString(R.string.permission_deny), text(dialog, R.id.dialog_btn_deny));
        assertEquals(app.getString(R.string.permission_allow), text(dialog, R.id.dialog_btn_allow));
        dialog.findViewById(R.id.dialog_btn_deny).performClick();
        assertEquals("[shown, denied]", heard.toString());
    }

    @Test
    public void deniedWithNoActivityForTheRationaleReportsDeniedAndLetsTheNextRequestAsk() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[1], true);
        // With only the application as context there is no activity for the rationale dialog, and
        // the request reports denied at once.
        PermissionDialogHelper.InstanceHolder.getInstance().requestSdCardPermissionWithRationale(app, callback);
        answer(nextPermissionActivity(), DENIED, DENIED);
        assertEquals("[denied]", heard.toString());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A later request on a real activity must still reach its dialog, so the failed request
        // above left nothing blocking it.
        PermissionDialogHelper.InstanceHolder.getInstance().requestSdCardPermission(host, callback);
        ShadowDialog.getLatestDialog().cancel();
        // Runs what the cancel posted to the main looper before the list is checked.
        idle(0);
        assertEquals("[denied, shown, denied]", heard.toString());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
