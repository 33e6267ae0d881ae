/*
 * Static entry points that send analytics events through sendFullEvent, which logs them in debug
 * mode, rejects events missing a category or action, and forwards the rest to TCAgent and to b_2.
 * The track* helpers only fix the category string, while sendEvent and sendEventWithLabel pass
 * null for the remaining fields; sendUaEvent and sendTrackingEvent differ only in the tracker id
 * they pass.
 */
package com.rendalia.base.analytics;

import android.text.TextUtils;
import android.util.Log;

import com.rendalia.base.BaseApplication;
import com.rendalia.base.util.Logger;
import com.tendcloud.tenddata.TCAgent;

import java.text.SimpleDateFormat;
import java.util.Locale;

import mobi.anasutil.anay.lite.b_2;

public final class Analytics {
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Tracker id passed by sendTrackingEvent; while it is null, those events carry no tracker id.
     */
    public static String trackingId;

    public static void sendRealActiveEvent(String eventName, String categoryForTracking, Long packageCodeForTracking,
                                           String nameForTracking) {
        Log.e("Analytics", "sendRealActiveEvent, eventId = " + eventName);
        b_2.a();
    }

    public static void sendUaEvent(String category, String act, String lab, String val, String extra) {
        sendFullEvent(category, act, lab, val, extra, "ua");
    }

    public static void sendEvent(String category, String action) {
        sendEventWithLabel(category, action, null);
    }

    public static void sendEventWithLabel(String category, String action, String label) {
        sendFullEvent(category, action, label, null, null, null);
    }

    public static void sendTrackingEvent(String category, String action, String label, String val, String extra) {
        sendFullEvent(category, action, label, val, extra, trackingId);
    }

    public static void sendFullEvent(String category, String action, String label, String val, String extra, String trackerId) {
        // Logging runs before validation, so in debug mode even events rejected below still appear
        // in the log.
        if (BaseApplication.debugEnabled) {
            logEvent(category, action, label, val, extra, trackerId);
        }
        // TextUtils.isEmpty treats null and an empty string alike, so either one stops the event
        // before anything is sent.
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(action)) {
            Logger.logError("sendEvent, cat or act is null, cat = " + category + ", act = " + action);
            return;
        }

        // TCAgent gets the action as its event id plus the label, while category, value, extra and
        // tracker id go only to b_2; an Exception from either call is printed and swallowed
        // instead of reaching the caller.
        try {
            TCAgent.onEvent(BaseApplication.getInstance(), action, label, null);
            b_2.a(category, action, label, val, extra, trackerId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one log line from the non-empty fields in fixed order; for example category HOME,
     * action open and a null label produce "cat = HOME, act = open".
     */
    private static void logEvent(final String category, final String action, final String label,
                                 final String val, final String extra, final String trackerId) {
        StringBuilder builder = new StringBuilder();
        appendParam(builder, "cat", category);
        appendParam(builder, "act", action);
        appendParam(builder, "lab", label);
        appendParam(builder, "val", val);
        appendParam(builder, "extra", extra);
        appendParam(builder, "eid", trackerId);
        Logger.logInfo(builder.toString());
    }

    /**
     * Null or empty values are skipped entirely, and the separator is added only once the builder
     * already holds a pair, so the line never starts with a comma.
     */
    private static void appendParam(StringBuilder builder, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            if (builder.toString().length() > 0) {
                builder.append(", ");
            }
            builder.append(key).append(" = ").append(value);
        }
    }

    /**
     * Each wrapper below only chooses the category; its argument becomes the action and, where
     * given, the label.
     */
    public static void trackView(String clz) {
        sendEvent("VIEW", clz);
    }

    public static void trackHome(String act) {
        sendEvent("HOME", act);
    }

    public static void trackHomeEvent(String act, String lab) {
        sendEventWithLabel("HOME", act, lab);
    }

    public static void trackPic(String act) {
        sendEvent("PIC", act);
    }

    public static void trackVideo(String act) {
        sendEvent("VIDEO", act);
    }

    public static void trackVideoEvent(String act, String lab) {
        sendEventWithLabel("VIDEO", act, lab);
    }

    public static void trackSettings(String act) {
        sendEvent("SETTINGS", act);
    }

    public static void trackSettingsEvent(String act, String lab) {
        sendEventWithLabel("SETTINGS", act, lab);
    }

    public static void trackFloat(String act) {
        sendEvent("FLOAT", act);
    }

    public static void trackFloatEvent(String act, String lab) {
        sendEventWithLabel("FLOAT", act, lab);
    }

    public static void trackNotification(String act) {
        sendEvent("NOTIFICATION", act);
    }

    public static void trackPermission(String act) {
        sendEvent("PERMISSION", act);
    }

    public static void trackPermissionEvent(String act, String lab) {
        sendEventWithLabel("PERMISSION", act, lab);
    }

    public static void initTracking(String nameForTracking) {
    }

    public static void stopTracking(String nameForTracking) {
    }

}
