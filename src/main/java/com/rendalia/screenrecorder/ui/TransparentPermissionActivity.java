/*
 * Runs the permission steps that come before a screen recording, inside an activity with no
 * visible work of its own. initData calls prepareRecording, which asks for storage access. When
 * that is granted, it goes either to the microphone check after a short delay or straight to
 * startRecording. startRecording reuses a capture result stored in VideoExtras when there is one;
 * otherwise it asks the system for screen capture and the flow ends in onActivityResult. The
 * denial, cancel and failure paths close the activity, show the record_fail toast and bring the
 * float widget back. The static recordCallback gets initialize on both success branches and
 * release only in onRecordFailed.
 */
package com.rendalia.screenrecorder.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.widget.Toast;

import com.rendalia.base.BaseApplication;
import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.base.BaseActivity;
import com.rendalia.base.base.Initializer;
import com.rendalia.base.base.permission.PermissionDialogHelper;
import com.rendalia.base.base.permission.PermissionManager;
import com.rendalia.base.eventbus.EventBusHelper;
import com.rendalia.base.eventbus.model.BaseEvent;
import com.rendalia.base.eventbus.model.ProgressEvent;
import com.rendalia.base.extras.VideoExtras;
import com.rendalia.base.util.ActivityLauncher;
import com.rendalia.base.util.Logger;
import com.rendalia.base.util.TemplatePrefs;
import com.rendalia.base.widget.ConfirmDialog;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.floatball.FloatBallManager;
import com.rendalia.screenrecorder.floatball.ScreenRecordManager;
import com.rendalia.screenrecorder.widget.FloatMenuView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 透明中间页
 */
public class TransparentPermissionActivity extends BaseActivity{

    private String logTag = "TransparentPermissionActivity";

    /**
     * Static, so it is shared by every instance. It is filled through setRecordCallback and set
     * back to null in onDestroy, so each run must set it again before initialize or release can
     * reach it.
     */
    private static Initializer recordCallback;
    public static void setRecordCallback(Initializer callback) {
        recordCallback = callback;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_transparent_permission;
    }

    @Override
    protected void initViews() {
        registerEventBus();

    }
    @Override
    protected void onPause() {
        super.onPause();
        Logger.logError(logTag, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logError(logTag, "onResume");
    }

    /**
     * Any BaseEvent delivered on the main thread closes this activity, whatever the event holds.
     * The subscription starts in initViews and ends in onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BaseEvent event) {
        finish();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        prepareRecording();
    }

    /**
     * 检查麦克风/文件写入权限
     */
    private boolean checkPermissions() {
        // Storage is always needed. The microphone is checked only when the audio switch is on and
        // storage is already granted, so false means at least one needed permission is missing.
        boolean granted = PermissionManager.getInstance().hasPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        if (granted && ScreenRecordManager.getInstance().isAudioSwitchOn()) {
            granted = PermissionManager.getInstance().hasPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO});
        }
        return granted;
    }

    /**
     * 准备录屏
     */
    private void prepareRecording() {
        // A missing permission only removes the float widget while the dialogs run. The request
        // below happens whether or not this check passes.
        if (!checkPermissions()) {
            FloatBallManager.getInstance().removeFloatWidget();
        }

        // The overlay flag stays true while permission dialogs are up. Every exit path turns it
        // back off: onDenied, startRecording and onRecordFailed.
        ScreenRecordManager.getInstance().setOverlayShown(true);
        // The storage request decides the path. Grant leads toward recording, denial ends the
        // activity, and onDialogShown does nothing here.
        PermissionDialogHelper.InstanceHolder.getInstance().requestSdCardPermissionWithRationale(context, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted() {
                //权限初始状态false，申请成功，置为true
                if (! TemplatePrefs.getBoolean("ConstSDCardPermission", false)) {
                    // The preference flag makes the success event fire only on the first grant it
                    // records, not on every later run.
                    TemplatePrefs.putBoolean("ConstSDCardPermission", true);
                    Analytics.trackPermissionEvent("SdCardSuccess", "1");
                }
                if (ScreenRecordManager.getInstance().isAudioSwitchOn()) {
                    // With audio on, the microphone request is posted 100 ms later on the main
                    // handler instead of running inside this callback.
                    BaseApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkAudioRecord();
                        }
                    }, 100);
                } else {
                    startRecording(false);
                }
            }

            @Override
            public void onDenied() {
                ScreenRecordManager.getInstance().setOverlayShown(false);
                finish();
                ActivityLauncher.showToast(context, R.string.record_fail, Toast.LENGTH_LONG);
                FloatBallManager.getInstance().showWidgetIfAllowed(false);
            }

            @Override
            public void onDialogShown() {

            }
        });
    }

    /**
     * 检查Audio请求
     */
    private void checkAudioRecord() {
        PermissionDialogHelper.InstanceHolder.getInstance().requestRecordAudioPermission(context, new PermissionManager.PermissionCallback() {
            // Set to true by onDialogShown when a microphone dialog had to be displayed during
            // this request.
            boolean dialogShown = false;
            @Override
            public void onGranted() {
                //权限初始状态false，申请成功，置为true
                boolean available = false;
                if (!TemplatePrefs.getBoolean("AudioRecordSuccess", false)) {
                    TemplatePrefs.putBoolean("AudioRecordSuccess", true);
                    Analytics.trackPermission("MicrophoneSuccess");
                }
                // The choice works out like this. If a dialog was shown, recording is silent
                // (startRecording(false)) and the recorder is not tested. If no dialog was shown
                // and the recorder works, startRecording(true) runs. If no dialog was shown and
                // the recorder fails, showAudioUnusableDialog opens instead.
                if (dialogShown) {
                    Logger.logDebug(logTag, "无声视频");
                } else {
                    Logger.logDebug(logTag, "正常视频");
                    available = ScreenRecordManager.getInstance().checkAudioRecordAvailable();
                }
                if (!dialogShown && !available) {
                    TransparentPermissionActivity.this.showAudioUnusableDialog();
                } else {
                    startRecording(available);
                }
            }

            @Override
            public void onDenied() {
                // A microphone denial goes through onRecordFailed. Unlike the storage denial, that
                // also releases recordCallback.
                TransparentPermissionActivity.this.onRecordFailed();
            }

            @Override
            public void onDialogShown() {
                dialogShown = true;
            }

        });
    }

    /**
     * 权限处理完毕后开始录制
     */
    private void startRecording(boolean enableAudio) {

        // The audio choice is stored on the manager before branching, so both the reuse path and a
        // new capture request start with it set.
        ScreenRecordManager.getInstance().setOverlayShown(false);
        ScreenRecordManager.getInstance().setAudioEnabled(enableAudio);

        // A non-null launchIntent means an earlier onActivityResult stored a capture grant. In
        // that case the system capture dialog is skipped and the float widget is added at once.
        if (VideoExtras.launchIntent != null) {
            if (recordCallback != null) {
                recordCallback.initialize();
            }
            finish();
            FloatBallManager.getInstance().addFloatWidget(false, true);
        } else{
            // 请求截屏权限
            requestScreenCapture(1);
        }

    }

    /**
     * 录制失败的处理
     */
    private void onRecordFailed() {
        // Shared by the microphone denial and by both negative outcomes of the audio-unusable
        // dialog.
        ScreenRecordManager.getInstance().setOverlayShown(false);
        finish();
        ActivityLauncher.showToast(context, R.string.record_fail, Toast.LENGTH_LONG);
        FloatBallManager.getInstance().showWidgetIfAllowed(false);
        if (recordCallback != null) {
            recordCallback.release();
        }
    }
    /**
     * Audio Record不可用，取消或用无声录制
     */
    private void showAudioUnusableDialog() {
        new ConfirmDialog.ConfirmDialogBuilder(TransparentPermissionActivity.this)
                .setMessage(R.string.audio_record_unuseable_content)
                .setNegativeText(R.string.dialog_delete_cancel)
                .setPositiveText(R.string.audio_record_continue)
                .setListener(new ConfirmDialog.ConfirmDialogListener() {
                    // Records whether a button was pressed, so the dismiss that follows a button
                    // does not report a second failure. A dismiss with no button press counts as
                    // cancel.
                    private boolean handled = false;
                    @Override
                    public void onCancel() {
                        handled = true;
                        TransparentPermissionActivity.this.onRecordFailed();
                    }

                    @Override
                    public void onConfirm() {
                        handled = true;
                        startRecording(false);
                    }

                    @Override
                    public void onDismiss() {
                        if (!handled) {
                            TransparentPermissionActivity.this.onRecordFailed();
                        }
                    }
                })
                .build()
                .show();
    }

    /**
     * 请求截屏权限
     */
    private void requestScreenCapture(int requestCode) {
        // Any exception while getting or launching the capture intent is only printed. No toast,
        // finish or callback follows it.
        try {
            MediaProjectionManager mediaProjectionManager = ScreenRecordManager.getInstance().getMediaProjectionManager();
            Intent screenShotIntent = mediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(screenShotIntent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only code 1, as sent by startRecording, is handled here. On success the result is
        // stored in VideoExtras, so later runs take the reuse branch in startRecording.
        if (requestCode == 1) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    VideoExtras.resultCode = resultCode;
                    VideoExtras.launchIntent = data;
                    if (recordCallback != null) {
                        recordCallback.initialize();
                    }
                    finish();
                    Analytics.trackPermission("RecorderSuccess");
                    FloatBallManager.getInstance().addFloatWidget(false, true);
                    break;
                case Activity.RESULT_CANCELED:
                    // Status 4 is sent as the percent field of a ProgressEvent. Then the float
                    // menu's recording toggle is flipped, and the usual close, toast and widget
                    // restore follow; recordCallback is not released on this path.
                    postRecordStatus(4);
                    FloatMenuView ballView = FloatBallManager.getInstance().getBallView();
                    if (ballView != null) {
                        ballView.toggleRecording();
                    }
                    finish();
                    ActivityLauncher.showToast(context, R.string.record_fail, Toast.LENGTH_LONG);
                    FloatBallManager.getInstance().showWidgetIfAllowed(false);
                    break;
                // Any other result code is ignored, and the activity stays open.
                default:
                    break;
            }
        }
    }

    private void postRecordStatus(int status) {
        ProgressEvent event = new ProgressEvent();
        event.percent = status;
        EventBusHelper.getInstance().post(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
        // After this, a new callback must be set before another run can reach initialize or
        // release.
        recordCallback = null;
    }
}
