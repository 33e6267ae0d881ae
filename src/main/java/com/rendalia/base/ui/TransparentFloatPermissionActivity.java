/*
 * Transparent activity that shows a title and content taken from the launching intent, with deny
 * and allow buttons. Allow asks PermissionManager for the overlay permission and, once it is
 * granted, calls the static GrantedListener before finishing, while deny or a denial just
 * finishes.
 */
package com.rendalia.base.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rendalia.base.base.BaseActivity;
import com.rendalia.base.base.R;
import com.rendalia.base.base.permission.PermissionManager;

/**
 * 快速使用{@link PermissionManager}获取权限
 */
public class TransparentFloatPermissionActivity extends BaseActivity {
    /**
     * Static and shared by all instances; it stays set until setListener replaces it.
     */
    private static GrantedListener listener;
    private String TAG = TransparentFloatPermissionActivity.class.getSimpleName();
    private String title;
    private String content;

    private TextView titleView;
    private TextView contentView;
    private Button denyButton;
    private Button allowButton;

    public static void setListener(GrantedListener listener) {
        TransparentFloatPermissionActivity.listener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_transparent_float_permission;
    }

    @Override
    public void initViews() {
        titleView = findViewById(R.id.dialog_title);
        contentView = findViewById(R.id.dialog_content);
        denyButton = findViewById(R.id.dialog_btn_deny);
        allowButton = findViewById(R.id.dialog_btn_allow);
        denyButton.setOnClickListener(this);
        // The activity itself handles both clicks, dispatched by view id in onClick.
        allowButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.dialog_btn_deny) {
            finish();
        } else if (id == R.id.dialog_btn_allow) {
            // The request is made directly rather than through requestOverlayPermissionDialog, and
            // only grant and denial finish the activity.
            PermissionManager.getInstance().requestOverlayPermission(TransparentFloatPermissionActivity.this, new PermissionManager.PermissionCallback() {
                @Override
                public void onDialogShown() {

                }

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
            });
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        readIntent();
        // Relies on initViews having found titleView and contentView first; without the Title or
        // Content extra the matching field stays null.
        titleView.setText(title);
        contentView.setText(content);
    }

    public interface GrantedListener {
        void onGranted();
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing intent or missing extras leave title and content unset rather than
            // failing.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                title = bundle.getString("Title");
                content = bundle.getString("Content");
            }
        }
    }

}
