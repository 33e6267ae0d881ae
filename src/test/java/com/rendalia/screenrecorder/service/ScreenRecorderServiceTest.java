/*
 * Exercises recording from its entry points: the main screen's record button, the floating ball's
 * menu, the ongoing notification and direct service starts. Each flow is driven by hand: a click
 * queues a service intent that runService runs, the service opens TransparentPermissionActivity,
 * and answerConsent feeds that page the projection consent result. Every ProgressEvent posted on
 * the EventBus is appended to states, and the checks compare that sequence together with
 * notification buttons, ball icons and overlay windows. Recorder threads run in real time, so
 * await polls the main looper while they work; countdowns and delays use the looper's simulated
 * clock.
 */
package com.rendalia.screenrecorder.service;

import static com.rendalia.screenrecorder.TestRecording.get;
import static com.rendalia.screenrecorder.TestRecording.set;
import static com.rendalia.screenrecorder.TestRecording.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.eventbus.EventBusHelper;
import com.rendalia.base.eventbus.model.ProgressEvent;
import com.rendalia.base.extras.VideoExtras;
import com.rendalia.base.util.AppContextProvider;
import com.rendalia.base.util.TemplatePrefs;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.RecordEvents;
import com.rendalia.screenrecorder.TestRecording;
import com.rendalia.screenrecorder.encoder.RecordConfig;
import com.rendalia.screenrecorder.floatball.FloatBallManager;
import com.rendalia.screenrecorder.floatball.ScreenRecordManager;
import com.rendalia.screenrecorder.ui.MainActivity;
import com.rendalia.screenrecorder.ui.TransparentPermissionActivity;
import com.rendalia.screenrecorder.ui.TransparentScreenRecordActivity;
import com.rendalia.screenrecorder.widget.CountDownView;
import com.rendalia.screenrecorder.widget.FakeTimeView;
import com.rendalia.screenrecorder.widget.FloatMenuView;
import com.rendalia.screenrecorder.widget.ScreenMenuHomeView;
import com.rendalia.screenrecorder.widget.ScreenRecordCompleteView;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import mobi.melvono.permissionsdk.PermissionActivity;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * Recording from its entry points. Robolectric has no MediaProjection: the flows run up to the
 * consent result, and past it the recorder runs as ScreenRecordManager builds it, which without a
 * projection records the microphone only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenRecorderServiceTest.Scanner.class)
public class ScreenRecorderServiceTest {
    /**
     * Granted in setUp; the last test denies both to make the recording page ask for them.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    /**
     * Set only by tests that build the main screen; tearDown destroys it when present.
     */
    private ActivityController<MainActivity> main;

    /** The media scanner as a device runs it: each path goes into MediaStore and its listener hears back. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                // Recorded before the listener runs, so a test can wait until a finished video has
                // been scanned.
                TestRecording.Videos.paths.add(path);
                if (callback != null) {
                    callback.onScanCompleted(path, Uri.fromFile(new File(path)));
                }
            }
        }
    }

    /** A microphone another app holds: it cannot start. */
    @Implements(android.media.AudioRecord.class)
    public static class BusyMicrophone {
        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            // Returned in place of the native start result, so every AudioRecord start fails as
            // described above.
            return -38;
        }
    }

    /** Set, the microphone fails at its next read. */
    private static volatile boolean micLost;

    /**
     * Registered in setUp; the tests expect 0 on start, 1 on pause, 2 on continue, 3 on stop, 4
     * when consent or storage is refused and 5 when going on silent is declined.
     */
    @Subscribe
    public void onState(ProgressEvent event) {
        states.add(event.percent);
    }

    @Before
    public void setUp() throws Exception {
        TestRecording.reset();
        TestRecording.Videos.setUp();
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Lets the ball and the countdown windows be shown.
        ShadowSettings.setCanDrawOverlays(true);
        // A countdown of 0 makes starts go straight to the recording; the countdown test sets its
        // own values.
        TemplatePrefs.putInt("RecordingCountDown", 0);
        TemplatePrefs.putBoolean("recording_audio_switch_states", true);
        // Robolectric lists no AAC encoder; name one, as the codec query does on a device.
        RecordConfig.setAudioEncoder("aac.encoder");
        // Static, so it is reset before every test.
        micLost = false;
        // A microphone giving a chunk every 2 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Throwing here is how the recorder-error test makes the microphone fail
                // mid-recording.
                if (micLost) {
                    throw new IllegalStateException("microphone lost");
                }
                try {
                    // Paces reads at one chunk per 2 ms of real time; returning size reports every
                    // requested byte as read.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the thread that is reading can still see it.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        EventBusHelper.getInstance().register(this);
    }

    @After
    public void tearDown() {
        // Unregistered before the stop below, so its events do not reach this instance;
        // stopRecording ends any recording the singleton manager still holds.
        EventBusHelper.getInstance().unregister(this);
        ScreenRecordManager.getInstance().stopRecording();
        if (main != null) {
            main.destroy();
        }
    }

    /**
     * 360x640 dp at xhdpi, twice the dp size, is 720x1280 pixels, the size the output name is
     * checked against.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void recordButtonAsksConsentRecordsShowingTheTimeAndStopShowsTheNewVideo() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(300); // the ball comes 200 ms after the resume
        View button = main.get().findViewById(R.id.main_video_record_button);
        TextView time = main.get().findViewById(R.id.main_video_record_time);

        // The click queues Action_Record_Start; running it opens the recording page, whose consent
        // is granted next.
        button.performClick();
        runService("Action_Record_Start");
        answerConsent(openRecordingPage(), Activity.RESULT_OK);
        // Exactly one state, 0, once consent is granted.
        assertEquals(Arrays.asList(0), states);
        // Without a projection ScreenRecordManager asks again, from the application context.
        Intent fallback = shadowOf(app).getNextStartedActivity();
        assertEquals(TransparentScreenRecordActivity.class.getName(), fallback.getComponent().getClassName());
        // Started from the application context, it must carry FLAG_ACTIVITY_NEW_TASK.
        assertNotEquals(0, fallback.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // Started by hand, since the granted consent brings no projection here.
        RecordEvents recorder = startRecorder();
        await(() -> "[pause, stop, home_settings]".equals(notificationButtons()));
        assertEquals(View.VISIBLE, time.getVisibility());
        // The start reaches the ball: it shows 00:00 before the first second.
        await(() -> "00:00".equals(ballTime()));
        idleFor(2000);
        // Shown once a second while the clock runs: 00:01 or 00:02 after these 2 s, alike on both.
        await(() -> time.getText().toString().matches("00:0[12]") && time.getText().toString().equals(ballTime()));

        button.performClick();
        runService("Action_Record_Stop");
        // The stop adds 3 after the start's 0.
        assertEquals(Arrays.asList(0, 3), states);
        assertFalse(ScreenRecordManager.getInstance().isRecording());
        assertEquals(View.GONE, time.getVisibility());
        assertEquals("[record, home, settings]", notificationButtons());
        // Read by reflection from the recorder started above.
        String path = (String) get(recorder, "outputPath");
        assertTrue(path.startsWith(StoragePaths.recordDir + File.separator));
        // The 720x1280 screen's shape, measured when the main screen started.
        assertTrue(path, path.endsWith("-720x1280.mp4"));
        // A non-empty file shows the microphone-only recording wrote data.
        assertTrue(new File(path).length() > 0);
        // The scan, the completion window and the main screen's list arrive asynchronously, so all
        // three are awaited together; the list must hold exactly this one video.
        await(() -> TestRecording.Videos.paths.contains(path) && window(ScreenRecordCompleteView.class) != null
                && ((RecyclerView) main.get().findViewById(R.id.video_recycler_view)).getAdapter().getItemCount() == 1);
    }

    @Test
    public void pauseAndResumeFromTheBallAndTheNotificationThenStopWhilePaused() throws Exception {
        FloatBallManager.getInstance().addFloatWidget(false, false);
        FloatMenuView ball = FloatBallManager.getInstance().getBallView();
        // While idle, item 2 starts a recording; while recording, item 1 toggles pause and item 2
        // stops, as the steps below show.
        ball.handleMenuItem(2);
        runService("Action_Record_Start");
        answerConsent(openRecordingPage(), Activity.RESULT_OK);
        startRecorder();
        await(() -> "[pause, stop, home_settings]".equals(notificationButtons()));
        // Item 1's icon turns to pause once the recording runs.
        assertEquals(R.drawable.recording_pause_icon, icon(ball, R.id.screen_menu_1));

        ball.handleMenuItem(1);
        idle();
        runService("Action_Record_Pause");
        assertEquals("[record, stop, home_settings]", notificationButtons());
        assertEquals(R.drawable.recording_play_icon, icon(ball, R.id.screen_menu_1));
        // The paused notification offers record, which continues the recording.
        clickNotification(R.id.ll_record_continue);
        runService("Action_Record_Continue");
        assertEquals("[pause, stop, home_settings]", notificationButtons());
        assertEquals(R.drawable.recording_pause_icon, icon(ball, R.id.screen_menu_1));
        clickNotification(R.id.ll_record_pause);
        runService("Action_Record_Pause");
        clickNotification(R.id.ll_stop);
        runService("Action_Record_Stop");
        // Start, pause, continue, pause and stop, in that order.
        assertEquals(Arrays.asList(0, 1, 2, 1, 3), states);
        assertEquals(R.drawable.screen_menu_recorder, icon(ball, R.id.screen_menu_2));
        // After the stop the ball's items show the recorder and photo-edit icons again.
        assertEquals(R.drawable.screen_menu_picedit, icon(ball, R.id.screen_menu_1));

        // The next recording, with the consent given before, offers pause again; the ball stops it.
        ball.handleMenuItem(2);
        runService("Action_Record_Start");
        // The consent from the first run is reused: the page opens, no consent is answered, and
        // the ball already offers pause.
        openRecordingPage();
        assertEquals(R.drawable.recording_pause_icon, icon(ball, R.id.screen_menu_1));
        ball.handleMenuItem(2);
        idle();
        runService("Action_Record_Stop");
        // The second recording adds 0, then 3.
        assertEquals(Arrays.asList(0, 1, 2, 1, 3, 0, 3), states);
        assertEquals(R.drawable.screen_menu_recorder, icon(ball, R.id.screen_menu_2));
        // Idle, its third item opens the settings tab, in a task of its own.
        ball.handleMenuItem(3);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("settings", settings.getStringExtra("Target"));
        // Started outside an activity, so it carries FLAG_ACTIVITY_NEW_TASK.
        assertNotEquals(0, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void countdownNoneStartsAtOnceNCountsNSecondsOnTheOverlay() throws Exception {
        VideoExtras.resultCode = Activity.RESULT_OK; // consent given before
        // Set along with resultCode so the start uses the stored consent and no page answer is
        // needed.
        VideoExtras.launchIntent = new Intent();
        ShadowChoreographer.setPaused(true); // the countdown runs on the test's clock
        // With the countdown at 0 from setUp the start is immediate: one 0 and no countdown
        // window.
        start();
        assertEquals(Arrays.asList(0), states);

        TemplatePrefs.putInt("RecordingCountDown", 2);
        start();
        TextView count = window(CountDownView.class).findViewById(R.id.count_down_tv);
        assertEquals("2", count.getText().toString());
        // 1200 ms into a 2 s count the overlay shows 1.
        frames(1200);
        assertEquals("1", count.getText().toString());
        // Taps meanwhile start nothing more.
        ScreenRecorderService.startAction("Action_Record_Start");
        runService("Action_Record_Start");
        // The service ran, yet no state was added while the count is on.
        assertEquals(Arrays.asList(0), states);
        frames(1000);
        // 1200 + 1008 ms passes the 2 s count, so the recording starts, adding the second 0, and
        // the overlay is gone.
        assertEquals(Arrays.asList(0, 0), states);
        assertNull(window(CountDownView.class));

        // Not set: 3 s, as the settings show.
        TemplatePrefs.getTemplatePrefs(AppContextProvider.getContext()).edit().remove("RecordingCountDown").apply();
        start();
        frames(2800);
        // The unset count lasts 3 s: at 2800 ms there are still two states, by 3200 ms a third.
        assertEquals(2, states.size());
        frames(400);
        assertEquals(3, states.size());

        // Without the overlay permission nothing can count on screen: it starts at once.
        ShadowSettings.setCanDrawOverlays(false);
        // Starts at once, adding the fourth state.
        start();
        assertEquals(4, states.size());
        assertNull(window(CountDownView.class));
    }

    @Test
    public void audioSwitchDecidesWhetherTheMicrophoneIsRecorded() throws Exception {
        // Audio is on and the permission granted, so the built recorder carries an audio config.
        answerConsent(start(), Activity.RESULT_OK);
        assertNotNull(get(buildRecorder(), "audioConfig"));

        // Off: the microphone is neither asked for nor recorded.
        TemplatePrefs.putBoolean("recording_audio_switch_states", false);
        // Denied as well, so a request for the microphone would show; none is expected.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        start();
        // The second start reaches 0 without a fresh consent answer.
        assertEquals(Arrays.asList(0, 0), states);
        assertNull(get(buildRecorder(), "audioConfig"));
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void busyMicrophoneAsksWhetherToGoOnSilent() throws Exception {
        TransparentPermissionActivity page = start();
        // The failed microphone start brings up a confirm dialog with the unusable-audio message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.audio_record_unuseable_content),
                ((TextView) dialog.findViewById(R.id.confirm_message)).getText().toString());
        // The positive button goes on silently: after consent the recording starts with no audio
        // config.
        dialog.findViewById(R.id.confirm_positive).performClick();
        answerConsent(page, Activity.RESULT_OK);
        assertEquals(Arrays.asList(0), states);
        assertNull(get(buildRecorder(), "audioConfig"));

        start();
        // The negative button refuses: state 5 and the record-fail toast, with no recording.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_negative).performClick();
        idle();
        assertEquals(Arrays.asList(0, 5), states);
        assertEquals(app.getString(R.string.record_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void idleNotificationOffersRecordHomeAndSettings() {
        // As ScreenRecordManager draws it once a recording has ended.
        ScreenRecordManager.getInstance().showOngoingNotification();
        assertEquals("[record, home, settings]", notificationButtons());
        clickNotification(R.id.ll_record_continue);
        // The idle record button opens the recording page through the service.
        runService("Action_Record_Start");
        assertEquals(TransparentPermissionActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        clickNotification(R.id.ll_home);
        // Home and settings both carry a NotificationBar extra naming the tab to show.
        assertEquals("home", shadowOf(app).getNextStartedActivity().getStringExtra("NotificationBar"));
        clickNotification(R.id.ll_settings);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("settings", settings.getStringExtra("NotificationBar"));
    }

    @Test
    public void recorderErrorEndsTheRecordingAndRestoresTheBallAndTheNotification() throws Exception {
        FloatBallManager.getInstance().addFloatWidget(false, false);
        answerConsent(start(), Activity.RESULT_OK);
        RecordEvents recorder = startRecorder();
        // Recording is under way: the ball shows 00:00 and the FakeTimeView window is up.
        await(() -> "00:00".equals(ballTime()) && window(FakeTimeView.class) != null);

        // The next microphone read throws.
        micLost = true;
        // The recorder's thread redraws the notification after it tells the listeners.
        await(() -> !ScreenRecordManager.getInstance().isRecording() && "".equals(ballTime())
                && window(FakeTimeView.class) == null
                && "[record, home, settings]".equals(notificationButtons()));
        // The output file is not left behind after the failure.
        assertFalse(new File((String) get(recorder, "outputPath")).exists());
    }

    @Test
    public void cancelledConsentLeavesNoRecordingAndRestoresTheControls() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(300);
        View button = main.get().findViewById(R.id.main_video_record_button);
        FloatMenuView ball = FloatBallManager.getInstance().getBallView();

        button.performClick();
        runService("Action_Record_Start");
        TransparentPermissionActivity page = openRecordingPage();
        answerConsent(page, Activity.RESULT_CANCELED);
        // A cancelled consent adds 4 only, finishes the page and shows the fail toast.
        assertEquals(Arrays.asList(4), states);
        assertTrue(page.isFinishing());
        assertEquals(app.getString(R.string.record_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(ScreenRecordManager.getInstance().isRecording());
        // No fallback consent page follows, unlike the granted case in the first test.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.GONE, main.get().findViewById(R.id.main_video_record_time).getVisibility());
        assertEquals(R.drawable.screen_menu_recorder, icon(ball, R.id.screen_menu_2));
        assertEquals(R.drawable.screen_menu_picedit, icon(ball, R.id.screen_menu_1));

        // The button starts again; a recording state posted while the page is open closes it.
        button.performClick();
        runService("Action_Record_Start");
        page = openRecordingPage();
        ProgressEvent redraw = new ProgressEvent();
        redraw.percent = 4;
        // A state of 4 posted while the page is open must close it.
        EventBusHelper.getInstance().post(redraw);
        assertTrue(page.isFinishing());

        // Without storage the ball hides while it is asked for, and comes back on a denial.
        shadowOf(app).denyPermissions(STORAGE);
        // Rationale allowed for write storage, so the page asks through PermissionActivity.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[1], true);
        button.performClick();
        runService("Action_Record_Start");
        page = openRecordingPage();
        // The ball is removed while the storage request is on screen.
        assertNull(FloatBallManager.getInstance().getBallView());
        PermissionActivity ask = Robolectric.buildActivity(PermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ask.onRequestPermissionsResult(256, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Denying in the follow-up dialog ends the flow: the page finishes, the ball returns and 4
        // is posted again.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_deny).performClick();
        idleFor(300);
        assertTrue(page.isFinishing());
        assertNotNull(FloatBallManager.getInstance().getBallView());
        assertEquals(Arrays.asList(4, 4), states);
    }

    /** A start as the ball, the button and the notification send it; returns the recording page. */
    private TransparentPermissionActivity start() {
        // startAction only queues the intent; Robolectric does not run started services on its
        // own, so runService runs it.
        ScreenRecorderService.startAction("Action_Record_Start");
        runService("Action_Record_Start");
        return openRecordingPage();
    }

    private void runService(String action) {
        // Pops the next started service and checks its action, so a flow that sends the wrong
        // action fails here.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(action, intent.getAction());
        // handleIntent runs the service's work on the test thread; idle then runs what it posted
        // to the main looper.
        Robolectric.buildIntentService(ScreenRecorderService.class, intent).create().handleIntent();
        idle();
    }

    /** The recording page: storage, then the microphone (100 ms later) and its probe. */
    private TransparentPermissionActivity openRecordingPage() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TransparentPermissionActivity.class.getName(), intent.getComponent().getClassName());
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        TransparentPermissionActivity page = Robolectric.buildActivity(TransparentPermissionActivity.class, intent).setup().get();
        // 100 ms of simulated time covers the delayed microphone step.
        idleFor(100);
        return page;
    }

    /** Answers the projection consent the page asks for. */
    private void answerConsent(TransparentPermissionActivity page, int result) {
        Intent ask = shadowOf(page).getNextStartedActivityForResult().intent;
        // The consent request must also be the application's next started activity; consuming it
        // keeps later getNextStartedActivity calls aligned.
        assertEquals(ask, shadowOf(app).getNextStartedActivity());
        shadowOf(page).receiveResult(ask, result, new Intent());
        idle();
    }

    private static RecordEvents buildRecorder() throws Exception {
        // buildRecorder is private, so it is reached by reflection to inspect or start the
        // recorder the manager would build.
        Method build = ScreenRecordManager.class.getDeclaredMethod("buildRecorder");
        build.setAccessible(true);
        return (RecordEvents) build.invoke(ScreenRecordManager.getInstance());
    }

    /** What startRecording does past a projection; here the recorder has the microphone only. */
    private static RecordEvents startRecorder() throws Exception {
        RecordEvents recorder = buildRecorder();
        set(ScreenRecordManager.getInstance(), "recorder", recorder);
        recorder.start();
        return recorder;
    }

    /** The buttons the ongoing notification shows, or null before it is posted. */
    private String notificationButtons() {
        View view = notificationView();
        if (view == null) {
            return null;
        }
        List<String> shown = new ArrayList<>();
        // Parallel arrays: the result lists the visible buttons in this fixed order, e.g. [pause,
        // stop, home_settings] while recording.
        int[] ids = {R.id.ll_record_continue, R.id.ll_record_pause, R.id.ll_stop, R.id.ll_home_settings, R.id.ll_home, R.id.ll_settings};
        String[] names = {"record", "pause", "stop", "home_settings", "home", "settings"};
        for (int i = 0; i < ids.length; i++) {
            if (view.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                shown.add(names[i]);
            }
        }
        return shown.toString();
    }

    private void clickNotification(int id) {
        notificationView().findViewById(id).performClick();
    }

    private View notificationView() {
        // The ongoing notification is read under id 100; null until it is posted.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        return notification == null ? null : notification.contentView.apply(app, new FrameLayout(app));
    }

    private static String ballTime() {
        ScreenMenuHomeView widget = window(ScreenMenuHomeView.class);
        // Null when the ScreenMenuHomeView window is absent, as opposed to the empty text expected
        // after an error.
        return widget == null ? null : widget.getMenuText().getText().toString();
    }

    private static int icon(View ball, int id) {
        // Compares the resource each drawable was created from, which tells the pause, play and
        // menu icons apart.
        return shadowOf(((ImageView) ball.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void idle() {
        // Runs every task due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Moves the simulated clock forward, running tasks that fall due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the clock frame by frame, as the screen draws: the countdown's animations follow it. */
    private static void frames(long millis) {
        // Steps of 16 ms until the total reaches millis, so frames(1000) takes 63 steps, 1008 ms,
        // and may overshoot by up to 15 ms.
        for (long time = 0; time < millis; time += 16) {
            idleFor(16);
        }
    }

    /** Runs the main looper until the condition holds, for work on other threads; fails after 5 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // Each pass idles first, so main-looper work posted by background threads runs before
            // the condition is checked.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
