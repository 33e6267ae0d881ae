/*
 * Shows a dialog with a close control and three caller-supplied strings: a title, a storage figure
 * and a time figure. setTexts only stores the strings, and they reach the views when initViews
 * runs. initViews and bindListeners both use view fields that loadData fills, so loadData has to
 * run before either of them.
 */
package com.rendalia.screenrecorder.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendalia.base.click.DebounceClickListener;
import com.rendalia.base.dialog.BaseDialogFragment;
import com.rendalia.screenrecorder.R;

public class SdcardAvailableDialog extends BaseDialogFragment {
    private ImageView closeButton = null;
    private TextView titleView = null;
    private TextView storageView = null;
    private TextView timeView = null;
    private String titleText = null;
    private String storageText = null;
    private String timeText = null;

    /**
     * Call this before initViews runs. A later call changes only the stored strings, not the text
     * already shown.
     */
    public void setTexts(String titleText, String storageText, String timeText) {
        this.titleText = titleText;
        this.storageText = storageText;
        this.timeText = timeText;
    }


    @Override
    protected void initViews() {
        titleView.setText(titleText);
        storageView.setText(storageText);
        timeView.setText(timeText);
    }

    @Override
    protected void loadData() {
        // Every view field stays null until this runs, so initViews or bindListeners would throw
        // if they ran earlier.
        closeButton = findView(R.id.dialog_close);
        titleView = findView(R.id.dialog_title);
        storageView = findView(R.id.storage_available);
        timeView = findView(R.id.time_available);
    }

    @Override
    protected void bindListeners() {
        closeButton.setOnClickListener(new DebounceClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                closeDialog();
            }
        });
    }

    private void closeDialog() {
        dismiss();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_sdcard_available_layout;
    }
}
