/*
 * A settings row built from a layout inflated into this LinearLayout: an icon, a content label, a
 * parameter label, a divider line and a switch image. Every constructor ends in initViews, which
 * caches the child views that the setters then change directly.
 */
package com.rendalia.screenrecorder.widget;

import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendalia.screenrecorder.R;

public class VideoSettingItemView extends LinearLayout {

    private Context context;

    private ImageView iconView;
    private TextView contentView;
    private TextView parameterView;
    private ImageView switchView;
    private View lineView;

    public VideoSettingItemView(Context context) {
        this(context, null);
    }

    public VideoSettingItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors delegate here, so initViews runs whichever way the view is
     * created.
     */
    public VideoSettingItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    public void initViews() {
        // With attachToRoot true the children are added to this view and the returned view is this
        // view, so the lookups search its own children.
        View layout = LayoutInflater.from(this.context).inflate(R.layout.video_setting_item_view, this, true);
        iconView = layout.findViewById(R.id.item_icon);
        contentView = layout.findViewById(R.id.item_content);
        parameterView = layout.findViewById(R.id.item_parameter);
        lineView = layout.findViewById(R.id.line_view);
        switchView=layout.findViewById(R.id.setting_switch);
    }

    /**
     * Takes a drawable resource id.
     */
    public void setItemIcon(int icon) {
        iconView.setImageResource(icon);
    }

    /**
     * Takes a string resource id, not a number to display.
     */
    public void setItemContent(int content) {
        contentView.setText(content);
    }

    public void setItemContent(String content) {
        contentView.setText(content);
    }

    public void setItemContent(Spanned content) {
        contentView.setText(content);
    }

    /**
     * Makes the parameter label visible whatever its layout state; color is a color value passed
     * to setTextColor, not a resource id.
     */
    public void setParameter(int parameter, int color) {
        parameterView.setText(parameter);
        parameterView.setVisibility(View.VISIBLE);
        parameterView.setTextColor(color);
    }

    public void setParameter(String parameter, int color) {
        parameterView.setText(parameter);
        parameterView.setVisibility(View.VISIBLE);
        parameterView.setTextColor(color);
    }

    /**
     * Expects a View visibility constant such as View.GONE.
     */
    public void setLineVisibility(int visibility) {
        lineView.setVisibility(visibility);
    }

    public void setShowSwitch(int showSwitch) {
        switchView.setVisibility(showSwitch);
    }

    /**
     * Only swaps between the open and closed icons; the view itself keeps no switch state.
     */
    public void setShowSwitchStates(boolean showSwitchStates) {
        if (showSwitchStates)
            switchView.setImageResource(R.drawable.setting_open_icon);
        else
            switchView.setImageResource(R.drawable.setting_close_icon);
    }

}
