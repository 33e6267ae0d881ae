/*
 * Transparent activity that asks for the overlay permission as soon as its data is initialized, by
 * having PermissionManager show its permission dialog. On grant it calls the static
 * GrantedListener, and on grant, denial or cancellation it finishes. The Title and Content extras
 * are read before the request. Because the listener is static, all instances share it, and it
 * stays set until setListener replaces it.
 */
package com.rendalia.base.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rendalia.base.base.BaseActivity;
import com.rendalia.base.base.R;
import com.rendalia.base.base.permission.PermissionManager;

/**
 * 快速使用{@link PermissionManager}获取权限
 */
public class TransparentEmptyPermissionActivity extends BaseActivity {
    /**
     * Static, so it outlives any one activity, and it must be set before the grant arrives for it
     * to be notified.
     */
    private static GrantedListener listener;
    private String TAG = TransparentFloatPermissionActivity.class.getSimpleName();
    private String title;
    private String content;

    public static void setListener(GrantedListener listener) {
        TransparentEmptyPermissionActivity.listener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_transparent_empty_permission;
    }

    @Override
    public void initViews() {
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The deny id finishes at once, while the allow id calls requestOverlayPermission directly
        // instead of the dialog flow used by requestPermission.
        if (id == R.id.dialog_btn_deny) {
            finish();
        } else if (id == R.id.dialog_btn_allow) {
            PermissionManager.getInstance().requestOverlayPermission(TransparentEmptyPermissionActivity.this, new PermissionManager.PermissionCallback() {
                @Override
                public void onDialogShown() {

                }

                @Override
                public void onGranted() {
                    // The listener is notified before finish, and a null listener only skips the
                    // notification.
                    if (listener != null) {
                        listener.onGranted();
                    }
                    finish();
                }

                @Override
                public void onDenied() {
                    finish();
                }
            });
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        readIntent();
        // readIntent runs first so the extras are stored before the request starts.
        requestPermission();
    }

    private void requestPermission() {
        PermissionManager.getInstance().requestOverlayPermissionDialog(TransparentEmptyPermissionActivity.this,
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        if (listener != null) {
                            listener.onGranted();
                        }
                        finish();
                    }

                    @Override
                    public void onDenied() {
                        finish();
                    }

                    @Override
                    public void onDialogShown() {

                    }

                    @Override
                    public void onCanceled() {
                        // 用户直接关掉对话框
                        finish();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public interface GrantedListener {
        void onGranted();
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                title = bundle.getString("Title");
                content = bundle.getString("Content");
            }
        }
    }

}
