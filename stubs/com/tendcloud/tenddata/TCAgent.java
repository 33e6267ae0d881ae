/*
 * Stand-in for the TalkingData analytics SDK, which no registry serves. It sends nothing: each
 * call is written to the log, so the app's tracking calls run.
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class TCAgent {
    private static final String TAG = "TCAgent";

    public static void onEvent(Context context, String eventId, String label, Map<String, Object> params) {
        Log.d(TAG, "event " + eventId + " " + label);
    }

    public static void onPageStart(Context context, String page) {
        Log.d(TAG, "page start " + page);
    }

    public static void onPageEnd(Context context, String page) {
        Log.d(TAG, "page end " + page);
    }
}
