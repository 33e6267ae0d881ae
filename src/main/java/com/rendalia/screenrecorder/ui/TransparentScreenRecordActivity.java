/*
 * Asks the system for screen capture as soon as it opens, after storing the display density and
 * aspect ratio on ScreenRecordManager. The intent extra INTENT_RECORD_TYPE_IMAGE picks the request
 * code: type 1 uses code 3, any other value uses code 1. onActivityResult saves a granted result
 * in VideoExtras for both codes, but only code 1 starts recording. A cancel under code 1 also
 * posts status 4 and flips the float menu's recording toggle.
 */
package com.rendalia.screenrecorder.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.base.BaseActivity;
import com.rendalia.base.eventbus.EventBusHelper;
import com.rendalia.base.eventbus.model.ProgressEvent;
import com.rendalia.base.extras.VideoExtras;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.floatball.FloatBallManager;
import com.rendalia.screenrecorder.floatball.ScreenRecordManager;
import com.rendalia.screenrecorder.widget.FloatMenuView;

public class TransparentScreenRecordActivity extends BaseActivity {
    /**
     * Used when the intent has no type extra. Any value other than 1 is treated as a video
     * recording.
     */
    private int recordType = 2;

    private String[] requiredPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_transparent_screenrecord;
    }

    @Override
    protected void initViews() {

    }

    /**
     * Metrics are stored before the capture request, so the manager holds them by the time a grant
     * can start recording.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        readRecordType();
        initScreenMetrics();
        // 类型1为截图
        if (recordType == 1) {
            requestScreenCapture(3);
        } else {
            requestScreenCapture(1);
        }
    }

    private void readRecordType() {
        recordType = getIntent().getIntExtra("INTENT_RECORD_TYPE_IMAGE", this.recordType);
    }

    private void initScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager winMgr = getWindowManager();
        Display defaultDisplay = winMgr.getDefaultDisplay();
        defaultDisplay.getMetrics(metrics);

        int dpi = metrics.densityDpi;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // On API 17 and above the real size includes system areas such as the navigation bar.
        // Older versions fall back to the usable size.
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }

        // This is height over width. For example, 1080 by 2340 gives 2340 / 1080 ≈ 2.17. The float
        // cast avoids integer division, which would give 2.
        float aspectRatio = (float) size.y / size.x;
        ScreenRecordManager.getInstance().setScreenDensity(dpi);
        ScreenRecordManager.getInstance().setAspectRatio(aspectRatio);
    }

    /**
     * 请求截屏权限
     */
    private void requestScreenCapture(int requestCode) {
        MediaProjectionManager mediaProjectionManager = ScreenRecordManager.getInstance().getMediaProjectionManager();
        Intent screenShotIntent = mediaProjectionManager.createScreenCaptureIntent();
        startActivityForResult(screenShotIntent, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2) {
            // Grant results are 0 for granted and -1 for denied, so the OR stays 0 only if every
            // entry is granted. An empty array also leaves 0 and counts as granted.
            int sum = 0;
            for (int per : grantResults) {
                sum |= per;
            }
            if (sum == PackageManager.PERMISSION_GRANTED) {
                requestScreenCapture(1);
            } else {
                showMessage("No Permission!");
                finish();
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // The grant is saved in VideoExtras before startRecording runs, and the
                    // activity closes right after.
                    VideoExtras.resultCode = resultCode;
                    VideoExtras.launchIntent = data;
                    ScreenRecordManager.getInstance().startRecording();
                    finish();
                    Analytics.trackPermission("RecorderSuccess");
                    break;
                case Activity.RESULT_CANCELED:
                    postRecordStatus(4);
                    FloatMenuView ballView = FloatBallManager.getInstance().getBallView();
                    if (ballView != null) {
                        ballView.toggleRecording();
                    }
                    finish();
                    break;
                default:
                    break;
            }
        } else if (requestCode == 3) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    VideoExtras.resultCode = resultCode;
                    VideoExtras.launchIntent = data;

                    finish();
                    Analytics.trackPermission("RecorderSuccess");
                    break;
                case Activity.RESULT_CANCELED:

                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    private void postRecordStatus(int percent) {
        ProgressEvent progress = new ProgressEvent();
        progress.percent = percent;
        EventBusHelper.getInstance().post(progress);
    }
}
