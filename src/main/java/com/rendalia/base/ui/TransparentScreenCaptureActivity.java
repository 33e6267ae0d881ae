/*
 * Transparent activity that opens the system screen-capture consent screen as soon as its data is
 * initialized and reports the outcome. On approval it stores the result code and returned intent
 * in VideoExtras, finishes, notifies CallbackManager's play listener and records an analytics
 * event. On cancellation it finishes and calls onCancel.
 */
package com.rendalia.base.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.base.BaseActivity;
import com.rendalia.base.base.R;
import com.rendalia.base.callback.CallbackManager;
import com.rendalia.base.extras.VideoExtras;

/**
 * 请求屏幕录制权限
 */
public class TransparentScreenCaptureActivity extends BaseActivity {
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected int getLayoutId() {
        return R.layout.activity_transparent_capture;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Request code 3 must match the check in onActivityResult.
        startCapture(3);
    }

    private void startCapture(int requestCode) {
        MediaProjectionManager mProjectionManager =  (MediaProjectionManager)context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent screenCaptureIntent = mProjectionManager.createScreenCaptureIntent();
        startActivityForResult(screenCaptureIntent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3) {
            // Result codes other than RESULT_OK and RESULT_CANCELED are ignored and leave the
            // activity open.
            switch (resultCode) {
                case RESULT_OK:
                    VideoExtras.resultCode = resultCode;
                    // The code and returned intent are kept in static VideoExtras fields, so they
                    // outlive this activity.
                    VideoExtras.launchIntent = data;
                    finish();
                    if (CallbackManager.getInstance().getPlayListener() != null) {
                        CallbackManager.getInstance().getPlayListener().onSuccess();
                    }
                    Analytics.trackPermission("RecorderSuccess");
                    break;
                case RESULT_CANCELED:
                    finish();
                    if (CallbackManager.getInstance().getPlayListener() != null) {
                        CallbackManager.getInstance().getPlayListener().onCancel();
                    }
                    break;
            }
        }
    }


}
