package com.rendalia.screenrecorder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendalia.screenrecorder.R;

/**
 * A settings row for a missing permission: its icon and what it is for. The fragment shows it
 * while the permission is missing and handles the tap.
 */
public class PermissionSettingItemView extends LinearLayout {
    private final ImageView iconView;
    private final TextView descView;

    public PermissionSettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.permission_setting_item_view, this, true);
        iconView = findViewById(R.id.item_icon);
        descView = findViewById(R.id.item_content);
    }

    public void setImageIcon(int icon) {
        iconView.setImageResource(icon);
    }

    public void setTextDesc(int desc) {
        descView.setText(desc);
    }
}
