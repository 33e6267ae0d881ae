package com.rendalia.screenrecorder.alivideo.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    /** Shows a short toast and returns it, so the caller can cancel it. */
    public static Toast showToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }
}
