package com.beltavan.editlibrary.editimage;

import android.app.Dialog;
import android.content.Context;

import com.rendalia.base.widget.LoadingDialog;

/**
 * Holds what the image editors share; it is not started as an activity.
 */
public class EditImageActivity {
    /**
     * A loading dialog with the given message; touches outside never close it.
     */
    public static Dialog createLoadingDialog(Context context, int messageId, boolean cancelable) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setMessage(context.getString(messageId));
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
