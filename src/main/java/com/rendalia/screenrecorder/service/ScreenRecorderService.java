/*
 * Runs recording control commands on an IntentService worker thread, one intent at a time.
 * onHandleIntent dispatches by action string to handlers that drive ScreenRecordManager and update
 * the float ball view. Each handler posts a ProgressEvent whose percent carries a state code: 0
 * start, 1 pause, 2 continue, 3 stop, and 5 when the permission callback is released. Intents come
 * from notification buttons built by createPendingIntent or from startAction and
 * startServiceWithAction. Float-widget changes after start and stop are posted to the main
 * handler.
 */
package com.rendalia.screenrecorder.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.rendalia.base.BaseApplication;
import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.base.Initializer;
import com.rendalia.base.base.permission.PermissionManager;
import com.rendalia.base.eventbus.EventBusHelper;
import com.rendalia.base.eventbus.model.ProgressEvent;
import com.rendalia.base.util.ActivityLauncher;
import com.rendalia.base.util.Logger;
import com.rendalia.base.util.TemplatePrefs;
import com.rendalia.screenrecorder.floatball.FloatBallManager;
import com.rendalia.screenrecorder.floatball.ScreenRecordManager;
import com.rendalia.screenrecorder.ui.TransparentPermissionActivity;
import com.rendalia.screenrecorder.widget.CountDownView;
import com.rendalia.screenrecorder.widget.FakeTimeView;
import com.rendalia.screenrecorder.widget.FloatMenuView;

public class ScreenRecorderService extends IntentService {
    public static String serviceTag = "ScreenRecorderService";
    private Context serviceContext = null;

    /**
     * Android creates services through the public no-argument constructor, which names the worker
     * thread serviceTag.
     */
    public ScreenRecorderService() {
        super(serviceTag);
    }

    public ScreenRecorderService(String name) {
        super(name);

        serviceContext = this;
    }

    /**
     * requestCode是关键，框架会根据requestCode去启动不同的intent
     *
     * @param requestCode requestCode当做主键使用，同一个主键只能代表一个intent
     */
    public static PendingIntent createPendingIntent(Context context, int requestCode) {
        // Accepts 100 to 199, but only 100 to 104 set an action; for example, 150 yields an intent
        // with no action, which onHandleIntent ignores. Codes 100 to 103 also add IsFromNotify so
        // the handlers can tell notification taps apart; 104 does not. Each code makes a distinct
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras in place.
        if (requestCode < 100 || requestCode > 199) {
            throw new IllegalArgumentException("No this case!!! Pls check your requestCode, code = " + requestCode);
        }

        Intent intent = new Intent(context, ScreenRecorderService.class);
        switch (requestCode) {
            case 100:
                Bundle startExtras = new Bundle();
                startExtras.putBoolean("IsFromNotify", true);
                intent.putExtras(startExtras);
                intent.setAction("Action_Record_Start");
                break;
            case 101:
                Bundle pauseExtras = new Bundle();
                pauseExtras.putBoolean("IsFromNotify", true);
                intent.putExtras(pauseExtras);
                intent.setAction("Action_Record_Pause");
                break;
            case 102:
                Bundle continueExtras = new Bundle();
                continueExtras.putBoolean("IsFromNotify", true);
                intent.putExtras(continueExtras);
                intent.setAction("Action_Record_Continue");
                break;
            case 103:
                Bundle stopExtras = new Bundle();
                stopExtras.putBoolean("IsFromNotify", true);
                intent.putExtras(stopExtras);
                intent.setAction("Action_Record_Stop");
                break;
            case 104:
                intent.setAction("Action_Home_Setting");
                break;
            default:
                break;
        }

        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread. A null intent is dropped, and an unknown action or
     * Action_Home_Setting does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.logError("onHandleIntent, action = " + (intent == null ? "is Null" : intent.getAction()) + ", thread = " + Thread.currentThread());
        if (intent == null) {
            return;
        }

        FloatBallManager floatBallManager = FloatBallManager.getInstance();
        ScreenRecordManager screenRecordManager = ScreenRecordManager.getInstance();

        if ("Action_Record_Start".equals(intent.getAction())) {
            handleStartAction(intent, screenRecordManager, floatBallManager);
        } else if ("Action_Record_Pause".equals(intent.getAction())) {
            handlePauseAction(intent, screenRecordManager, floatBallManager);
        } else if ("Action_Record_Continue".equals(intent.getAction())) {
            handleContinueAction(intent, screenRecordManager, floatBallManager);
        } else if ("Action_Record_Stop".equals(intent.getAction())) {
            handleStopAction(intent, screenRecordManager, floatBallManager);
        } else if ("Action_Home_Setting".equals(intent.getAction())) {
            // the settings action needs no work here
        }
    }

    private void handleStartAction(Intent intent, final ScreenRecordManager screenRecordManager, final FloatBallManager floatBallManager) {
        // A start request is dropped while a countdown runs or the overlay is shown, so repeated
        // taps do not start twice.
        if (ScreenRecordManager.getInstance().isCountingDown()) {
            return;
        }

        if (ScreenRecordManager.getInstance().isOverlayShown()) {
            return;
        }

        // Recording begins only once TransparentPermissionActivity invokes this callback. It
        // starts at once if the countdown is 0 or no overlay may be drawn. Otherwise it shows the
        // countdown view and starts when its countdown finishes. release broadcasts state 5.
        TransparentPermissionActivity.setRecordCallback(new Initializer() {
            @Override
            public void initialize() {
                if (TemplatePrefs.getInt("RecordingCountDown", 3) == 0
                        || !PermissionManager.getInstance().canDrawOverlays(BaseApplication.getInstance())) {
                    beginRecording(screenRecordManager, floatBallManager);
                } else {
                    floatBallManager.addCountDownView();
                    floatBallManager.scheduleHide(true, 500);
                    floatBallManager.getCountDownView().setCountDownFinishListener(new CountDownView.CountDownFinishListener() {
                        @Override
                        public void onCountDownFinish() {
                            beginRecording(screenRecordManager, floatBallManager);
                        }
                    });
                }
            }

            @Override
            public void release() {
                broadcastRecordState(5);
            }
        });
        // The callback is set before the activity launches, so it is already in place when the
        // activity invokes it.
        ActivityLauncher.start(BaseApplication.getInstance(), TransparentPermissionActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK);

        // Only the presence of IsFromNotify is checked, not its value.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("IsFromNotify")) {
                Analytics.trackNotification("LongNotificationRecStartCli");
            }
        }
    }

    /**
     * Pauses the recorder first, then broadcasts 1 and tells the ball view.
     */
    private void handlePauseAction(Intent intent, ScreenRecordManager screenRecordManager, FloatBallManager floatBallManager) {
        screenRecordManager.pauseRecording();

        broadcastRecordState(1);

        FloatMenuView ball = floatBallManager.getBallView();
        if (ball != null) {
            ball.pauseRecording(true);
        }

        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("IsFromNotify")) {
                Analytics.trackNotification("LongNotificationRecPauseCli");
            }
        }
    }

    /**
     * Unlike pause, the broadcast and the ball update come before the recorder resumes.
     * Notification taps here are only logged at debug level, not tracked.
     */
    private void handleContinueAction(Intent intent, ScreenRecordManager screenRecordManager, FloatBallManager floatBallManager) {
        broadcastRecordState(2);

        FloatMenuView floatMenuView = floatBallManager.getBallView();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("IsFromNotify")) {
                Logger.logDebug(serviceTag, "from notification");
            }
        }
        if (floatMenuView != null) {
            floatMenuView.resumeRecording(true);
        }

        screenRecordManager.resumeRecording();
    }

    /**
     * Broadcasts 3 and updates the ball before stopping the recorder.
     */
    private void handleStopAction(Intent intent, ScreenRecordManager screenRecordManager, FloatBallManager floatBallManager) {
        broadcastRecordState(3);

        FloatMenuView ball = floatBallManager.getBallView();
        if (ball != null) {
            ball.stopRecording(true);
        }

        screenRecordManager.stopRecording();

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("IsFromNotify")) {
                Analytics.trackNotification("LongNotificationRecStopCli");
            }
        }

        // Float-widget changes go to the main handler because onHandleIntent runs off the main
        // thread, and views must be touched on it.
        BaseApplication.getInstance().getMainHandler().post(() -> applySwitchAfterStop());
    }

    /**
     * Acts only when recording_hide_switch_states is true. It is the stop-side counterpart of
     * applySwitchAfterStart and calls showWidgetIfAllowed.
     */
    private static void applySwitchAfterStop() {
        if (TemplatePrefs.getBoolean("recording_hide_switch_states", false)) {
            FloatBallManager.getInstance().showWidgetIfAllowed(false);
        }
    }

    /**
     * Reached either straight from the permission callback or when the countdown finishes. It
     * clears the countdown view, broadcasts 0, updates the ball and then starts the recorder.
     */
    private void beginRecording(final ScreenRecordManager screenRecordManager, FloatBallManager floatBallManager) {
        showFakeTimeView();
        floatBallManager.removeCountDownView();

        broadcastRecordState(0);

        FloatMenuView ball = floatBallManager.getBallView();
        if (ball != null) {
            ball.startRecording(true);
        }

        screenRecordManager.startRecording();
        BaseApplication.getInstance().getMainHandler().post(() -> applySwitchAfterStart());
    }

    /**
     * Removes the float widget on the main thread when recording_hide_switch_states is set.
     */
    private static void applySwitchAfterStart() {
        if (TemplatePrefs.getBoolean("recording_hide_switch_states", false)) {
            FloatBallManager.getInstance().removeFloatWidget();
        }
    }

    /**
     * Reuses ProgressEvent: percent holds the state code, not a percentage, and finished is always
     * true, so subscribers must read percent as a code.
     */
    private void broadcastRecordState(int state) {
        ProgressEvent event = new ProgressEvent();
        event.percent = state;
        event.finished = true;
        EventBusHelper.getInstance().post(event);
    }

    private void showFakeTimeView() {
        FakeTimeView.show();
    }

    /**
     * Same as startServiceWithAction without extras, so IsFromNotify is absent and no notification
     * analytics fire.
     */
    public static void startAction(String action) {
        startServiceWithAction(null, action);
    }

    /**
     * Does nothing when the application instance is null. An empty action leaves the intent
     * without one, so onHandleIntent ignores it.
     */
    public static void startServiceWithAction(Bundle bundle, String action) {
        BaseApplication app = BaseApplication.getInstance();
        if (app == null) {
            return;
        }

        Intent intent = new Intent(app, ScreenRecorderService.class);
        if (!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        }

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        startServiceSafely(app, intent);
    }

    /**
     * Any exception from startService is printed and swallowed, so callers get no signal when the
     * service fails to start.
     */
    private static void startServiceSafely(Context ctx, Intent intentService) {
        try {
            ctx.startService(intentService);
        } catch (Exception e) {
            // 捕获所有的异常
            e.printStackTrace();
        }
    }
}
