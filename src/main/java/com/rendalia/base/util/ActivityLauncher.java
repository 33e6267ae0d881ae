/*
 * Static helpers that start an activity class through an explicit Intent, optionally with extras,
 * launch flags or a request code. Other helpers show toasts from a string or a string resource. A
 * failed start is printed and swallowed, so callers get no error back.
 */
package com.rendalia.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class ActivityLauncher {
    public static void start(Context context, Class<?> cls) {
        // -1 is the sentinel for leaving launch flags unset.
        start(context, cls, null, -1);
    }

    public static void start(Context context, Class<?> cls, Bundle data) {
        start(context, cls, data, -1);
    }

    public static void start(Context context, Class<?> cls, int flags) {
        start(context, cls, null, flags);
    }

    public static void start(Context context, Class<?> cls, Bundle data, int flags) {
        Intent intent = new Intent(context, cls);
        if (data != null) {
            intent.putExtras(data);
        }

        if (-1 != flags) {
            // setFlags replaces all existing flags rather than adding to them.
            intent.setFlags(flags);
        }

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startForResult(Activity activity, Class<?> cls, int requestCode) {
        startForResult(activity, cls, null, requestCode);
    }

    public static void startForResult(Activity activity, Class<?> cls, Bundle data, int requestCode) {
        Intent intent = new Intent(activity, cls);
        if (data != null) {
            intent.putExtras(data);
        }
        try {
            // The result arrives in the activity's onActivityResult with this request code.
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showToast(Context context, int id, int duration) {
        // Resolves the text first, so a missing resource id throws here, before any toast is made.
        String msg = context.getResources().getString(id);
        showToast(context, msg, duration);
    }

    public static void showToast(Context context, String msg, int duration) {
        Toast.makeText(context, msg, duration).show();
    }
}
