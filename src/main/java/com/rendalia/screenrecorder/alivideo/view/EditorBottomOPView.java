/*
 * Bottom action bar for the video editor: a name label, a reset/undo button and a preview button
 * whose text, visibility and enabled look depend on the current edit page. The host first calls
 * setEditType, which reconfigures the bar and disables reset where the page has one. It then
 * toggles reset through setResetEnabled as edits happen. Clicks on all three views go through one
 * shared handler to the OperationListener given to setClickListener: reset calls onReset and then
 * logs an analytics event, preview calls onPreview, and the name label calls onApply. Nothing is
 * dispatched until a listener is set.
 */
package com.rendalia.screenrecorder.alivideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.click.DebounceClickListener;
import com.rendalia.screenrecorder.alivideo.R;
import com.rendalia.screenrecorder.alivideo.effects.page.EditPage;

public class EditorBottomOPView extends LinearLayout {

    private String logTag = "EditorBottomOPView";

    private Context context;
    //操作监听
    private OperationListener listener = null;

    private TextView nameView = null;
    private TextView resetView = null;
    private TextView previewView = null;
    /**
     * Index of the current edit page. Most methods resolve it with EditPage.fromIndex, while the
     * click handler compares it to EditPage ordinals; it stays 0 until setEditType is called.
     */
    private int editType;


    public EditorBottomOPView(Context context) {
        this(context, null);
    }

    /**
     * action listener
     */
    public interface OperationListener {

        public void onReset();

        public void onPreview();

        public void onApply();
    }

    public EditorBottomOPView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditorBottomOPView(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * The shorter constructors all chain here, so init runs once per instance, after the
     * superclass constructor.
     */
    public EditorBottomOPView(Context context, AttributeSet attrs,
                              int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        // The layout is attached to this view (attachToRoot true) before bindViews, because
        // findViewById only searches the inflated children.
        LayoutInflater.from(getContext()).inflate(
                R.layout.aliyun_svideo_layout_editor_bottom_op, this, true);

        bindViews();
        bindListeners();
    }

    /**
     * Maps the current page to a fixed label used in analytics events; pages not listed yield the
     * empty string.
     */
    private String getCurrentTypeName() {
        String name = "";
        switch (EditPage.fromIndex(editType)) {
            case TRIM:
                name = "TRIM";
                break;
            case REMOVE_MIDDLE:
                name = "REMOVE_MIDDLE";
                break;
            case MERGE:
                name = "MERGE";
                break;
            case CROP:
                name = "CROP";
                break;
            case TIME:
                name = "TIME";
                break;
            default:
                break;
        }
        return name;
    }


    /**
     * 设置监听
     *
     * @param listener
     */
    public void setClickListener(OperationListener listener) {
        this.listener = listener;
    }

    public void setOperationName(String name) {
        if (nameView != null) {
            nameView.setText(name);
        }
    }

    public int getEditType() {
        return editType;
    }

    /**
     * Enables and recolors reset for TRIM, REMOVE_MIDDLE, MERGE and TIME. For CROP it changes
     * nothing, since setEditType hides the button on that page. It relies on bindViews having
     * found resetView.
     */
    public void setResetEnabled(boolean enabled) {
        switch (EditPage.fromIndex(editType)) {
            case TRIM:
            case REMOVE_MIDDLE:
            case MERGE:
                resetView.setEnabled(enabled);
                resetView.setTextColor(getResources().getColor(resolveColorRes(enabled)));
                break;
            case TIME:
                resetView.setEnabled(enabled);
                resetView.setTextColor(getResources().getColor(resolveColorRes(enabled)));
                break;
            case CROP:
                break;
            default:
                break;
        }
    }

    /**
     * Picks the black color resource when enabled and the gray one when disabled, so the text
     * shows the enabled state.
     */
    private int resolveColorRes(boolean enabled) {
        return enabled ?
                R.color.black323232 :
                R.color.gray_c8c8c8;
    }

    /**
     * The type is stored first because setResetEnabled reads editType. Both views are made visible
     * up front so a GONE left by an earlier type does not carry over; each case then hides what
     * its page does not use.
     */
    public void setEditType(int editType) {
        this.editType = editType;
        resetView.setVisibility(View.VISIBLE);
        nameView.setVisibility(View.VISIBLE);
        switch (EditPage.fromIndex(editType)) {
            case TRIM:
                resetView.setText(getResources().getString(R.string.aliyun_svideo_editor_undo));
                nameView.setText(EditPage.fromIndex(editType).getLabelRes(editType));
                setResetEnabled(false);
                break;
            case REMOVE_MIDDLE:
                resetView.setText(getResources().getString(R.string.aliyun_svideo_editor_undo));
                nameView.setText(getResources().getString(R.string.aliyun_svideo_editor_remove_middle_op));
                setResetEnabled(false);
                break;
            case MERGE:
                resetView.setText(getResources().getString(R.string.aliyun_svideo_editor_undo));
                nameView.setVisibility(View.GONE);
                setResetEnabled(false);
                break;
            // CROP hides reset and skips setResetEnabled, so the button's enabled state is left as
            // it was.
            case CROP:
                resetView.setVisibility(View.GONE);
                nameView.setText(context.getResources().getString(R.string.aliyun_svideo_editor_crop));
                break;
            // TIME labels the button as reset instead of undo and hides the name label.
            case TIME:
                resetView.setText(getResources().getString(R.string.aliyun_svideo_editor_reset));
                setResetEnabled(false);
                nameView.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * 绑定View
     */
    private void bindViews() {
        nameView = findViewById(R.id.operation_name);
        resetView = findViewById(R.id.operation_reset);
        previewView = findViewById(R.id.operation_preview);
    }

    /**
     * 绑定监听
     */
    private void bindListeners() {
        resetView.setOnClickListener(clickHandler);
        previewView.setOnClickListener(clickHandler);
        nameView.setOnClickListener(clickHandler);
    }

    /**
     * One handler serves all three views; the clicked view's id picks which listener method runs,
     * and nothing runs while listener is null.
     */
    private DebounceClickListener clickHandler = new DebounceClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            if (listener != null) {
                int id = v.getId();
                if (id == R.id.operation_reset) {
                    // onReset runs before the analytics event. The event depends on the page: an
                    // undo event for TRIM, REMOVE_MIDDLE and MERGE, a reset event for TIME, and
                    // none for any other page.
                    listener.onReset();

                    if (EditPage.TRIM.ordinal() == editType ||
                            EditPage.REMOVE_MIDDLE.ordinal() == editType ||
                            EditPage.MERGE.ordinal() == editType
                            ) {
                        Analytics.trackVideoEvent("VideoEidtViewUndoCli", getCurrentTypeName());
                    } else if (EditPage.TIME.ordinal() == editType) {
                        Analytics.trackVideoEvent("VideoEidtViewResetCli", getCurrentTypeName());
                    }
                } else if (id == R.id.operation_preview) {
                    listener.onPreview();
                } else if (id == R.id.operation_name) {
                    // Tapping the name label is how the current edit gets applied.
                    listener.onApply();
                }
            }
        }
    };
}
