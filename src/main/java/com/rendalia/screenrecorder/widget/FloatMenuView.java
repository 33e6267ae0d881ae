/*
 * Drives the floating ball's menu. handleMenuItem maps positions 0 to 3 onto opening the menu,
 * pause or resume or a screenshot, start or stop, and the paint overlay or the settings screen,
 * tracking an analytics event for each. Recording state lives in the recording and paused flags,
 * which pick the icons and the branch taken on each tap. Starting, pausing, resuming or stopping
 * with fromNotification false only sends an action to ScreenRecorderService and never changes the
 * flags; with it true, only the flags and icons are updated.
 */
package com.rendalia.screenrecorder.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rendalia.base.BaseApplication;
import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.base.permission.PermissionDialogHelper;
import com.rendalia.base.base.permission.PermissionManager;
import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.util.ActivityLauncher;
import com.rendalia.base.util.Logger;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.capture.ScreenCapture;
import com.rendalia.screenrecorder.floatball.FloatBallManager;
import com.rendalia.screenrecorder.floatball.ScreenRecordManager;
import com.rendalia.screenrecorder.service.ScreenRecorderService;
import com.rendalia.screenrecorder.ui.MainActivity;

public class FloatMenuView extends RelativeLayout {

    /**
     * Assigned only by the one-argument constructor, after the chained constructors have run. It
     * is the context passed to the permission request and the settings launch.
     */
    private Context context;
    private FloatBallManager ballManager;
    private WindowManager.LayoutParams layoutParams;
    private ScreenMenuViewGroup menuView;

    /**
     * Static, so every instance shares it; while it is false, a tap on position 0 only logs and
     * tracks.
     */
    public static boolean canClickMain = true;

    /**
     * True exactly while a recording runs unpaused and the pause icon shows. A tap on position 1
     * then pauses; otherwise it resumes.
     */
    private boolean paused;
    private ImageView pauseIcon;
    private boolean recording;
    private ImageView recordIcon;
    private ImageView paintIcon;//画笔图标

    public FloatMenuView(Context context) {
        this(context, null);
        this.context = context;
    }

    public FloatMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs inside the constructor chain before the context field is set, so initView relies on
        // getContext().
        initView();
    }

    private void initView() {
        ballManager = FloatBallManager.getInstance();
        // Read once here and reused by every showMenu call.
        layoutParams = FloatBallManager.getInstance().getSdcardLayoutParams();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.menu_item_layout, this, true);
        menuView = view.findViewById(R.id.id_menu);

        pauseIcon = view.findViewById(R.id.screen_menu_1);
        recordIcon = view.findViewById(R.id.screen_menu_2);
        paintIcon = view.findViewById(R.id.screen_menu_3);

        menuView.setOnMenuItemClickListener(this::onMenuItemClick);
    }

    private void onMenuItemClick(int position) {
        handleMenuItem(position);
    }

    public void handleMenuItem(int position) {
        switch (position) {
            case 0:
                Logger.logError("ScreenMenuHomeView", "isCanClickMain:" + canClickMain);
                Analytics.trackFloat("FloatBallIconCli");
                if (canClickMain) {
                    showMenu();
                    ballManager.scheduleHide(true, 5000);
                }
                break;
            case 1:
                // The local recording flag, not the recorder itself, chooses between pause/resume
                // and a screenshot; position 3 asks ScreenRecordManager instead.
                if (recording) {
                    if (paused) {
                        Analytics.trackFloat("FloatBallRecPauseCli");
                        pauseRecording(false);
                    } else {
                        Analytics.trackFloat("FloatBallRecReplayCli");
                        resumeRecording(false);
                    }
                } else {
                    Analytics.trackFloat("FloatBallScreenshotCli");
                    PermissionDialogHelper.InstanceHolder.getInstance().requestScreenCapturePermission(context, new PermissionManager.PermissionCallback() {
                        @Override
                        public void onDialogShown() {

                        }

                        @Override
                        public void onGranted() {
                            // Each granted request saves to a fresh path from StoragePaths; a
                            // denial does nothing.
                            ScreenCapture.InstanceHolder.getInstance().captureScreenToFile(StoragePaths.newCaptureImagePath());
                        }

                        @Override
                        public void onDenied() {

                        }
                    });
                }
                // Reached in every branch of position 1, so any tap here schedules the ball to
                // hide with a delay of 5000.
                ballManager.scheduleHide(true, 5000);
                break;
            case 2:
                if (recording) {
                    Analytics.trackFloat("FloatBallRecStopCli");
                    stopRecording(false);
                } else {
                    Analytics.trackFloat("FloatBallRecStartCli");
                    startRecording(false);
                }
                // Position 2 calls showMenu but schedules no hide.
                showMenu();
                break;
            case 3:
                if (ScreenRecordManager.getInstance().isRecording()) {
                    Analytics.trackFloat("FloatBallPenCli");
                    ballManager.addFullScreenView();
                } else {
                    Analytics.trackFloat("FloatBallRecSetCli");
                    Bundle bundle = new Bundle();
                    bundle.putString("Source", "FloatWindow");
                    bundle.putString("Target", "settings");
                    // context is the application, so the start needs a task of its own.
                    ActivityLauncher.start(context, MainActivity.class, bundle, Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                showMenu();
                ballManager.scheduleHide(true, 2000);
                break;
            default:
                break;
        }
    }

    public ScreenMenuViewGroup getOtherMenu() {
        return menuView;
    }

    public void hide() {
        menuView.toggleMenu();
    }

    public void setFloatingPosition(ScreenMenuViewGroup.MenuPosition position) {
        menuView.setFloatingPosition(position);
    }

    public boolean isShowing() {
        return menuView.isOpen();
    }

    public void showMenu() {
        menuView.toggleMenu();
        // Uses the params read at init, then sets the menu group GONE 300 ms later through this
        // view's message queue.
        ballManager.hideSdcardView(layoutParams);
        postDelayed(() -> hideMenuView(), 300L);
    }

    private void hideMenuView() {
        menuView.setVisibility(GONE);
    }

    public void pauseRecording(boolean fromNotification) {
        // Posted to the application's main handler instead of running on the caller's thread.
        // Resume and stop are handled the same way; start runs directly.
        BaseApplication.getInstance().getMainHandler().post(() -> applyPause(fromNotification));
    }

    private void applyPause(boolean fromNotification) {
        if (fromNotification) {
            updatePauseIcon();
        } else {
            ScreenRecorderService.startAction("Action_Record_Pause");
        }
    }

    public void resumeRecording(boolean fromNotification) {
        BaseApplication.getInstance().getMainHandler().post(() -> applyResume(fromNotification));
    }

    private void applyResume(boolean fromNotification) {
        if (fromNotification) {
            updatePauseIcon();
        } else {
            ScreenRecorderService.startAction("Action_Record_Continue");
        }
    }

    public void stopRecording(boolean fromNotification) {
        BaseApplication.getInstance().getMainHandler().post(() -> applyStop(fromNotification));
    }

    private void applyStop(boolean fromNotification) {
        if (fromNotification) {
            FloatBallManager.getInstance().removeFullScreenView();
            updateRecordIcons();
            ballManager.setMenuIcon(R.drawable.screen_menu_home, "");
            ballManager.scheduleHide(true, 2000);
        } else {
            ScreenRecorderService.startAction("Action_Record_Stop");
        }
    }

    public void startRecording(boolean fromNotification) {
        // Returns early while the flag says a recording runs. Otherwise the ball manager's
        // listener is registered on each call, before the action is sent or the icons change.
        if (recording) {
            return;
        }
        ScreenRecordManager.getInstance().addListener(ballManager.getRecordListener());

        if (fromNotification) {
            updateRecordIcons();
        } else {
            ScreenRecorderService.startAction("Action_Record_Start");
        }
    }

    public void toggleRecording() {
        recording = !recording;
        ScreenRecordManager.getInstance().removeListener(ballManager.getRecordListener());
        updateRecordIcons();
    }

    private void updateRecordIcons() {
        // Trace from idle (recording false, paused false): a start gives recording true and paused
        // false, then updatePauseIcon makes paused true and shows the pause icon. A stop gives
        // recording false and paused true, then paused false and the idle image.
        recording = !recording;
        // Set before updatePauseIcon flips it: a start always shows the pause icon, even after a
        // stop while paused.
        paused = !recording;
        updatePauseIcon();

        if (recording) {
            // While recording, slot 2 becomes stop and slot 3 the paint tool; when idle they go
            // back to record and settings.
            recordIcon.setImageResource(R.drawable.recording_stop_icon);
            paintIcon.setImageResource(R.drawable.recording_paint_icon);
        } else {
            recordIcon.setImageResource(R.drawable.screen_menu_recorder);
            paintIcon.setImageResource(R.drawable.screen_menu_setting);
        }
    }

    private void updatePauseIcon() {
        // Pause and resume each flip it once; updateRecordIcons sets it before every start or stop.
        paused = !paused;
        int id = 0;
        if (recording) {
            id = paused ? R.drawable.recording_pause_icon : R.drawable.recording_play_icon;
        } else {
            id = R.drawable.screen_menu_picedit;
        }
        pauseIcon.setImageResource(id);
    }

    public void cancelMenuAnimations() {
        if (menuView != null) {
            menuView.cancelAnimations();
        }
    }
}
