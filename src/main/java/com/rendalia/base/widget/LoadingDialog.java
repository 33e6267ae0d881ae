/*
 * Inflates the loading layout in the shared dialog theme and keeps its text view, so setMessage
 * can replace the text after the dialog has been built.
 */
package com.rendalia.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.rendalia.base.base.R;

/**
 * A small dialog with a spinner and a message.
 */
public class LoadingDialog extends Dialog {
    private final TextView messageView;

    public LoadingDialog(Context context) {
        super(context, R.style.MDialogTheme);
        setContentView(R.layout.dialog_loading);
        messageView = findViewById(R.id.loading_message);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}
