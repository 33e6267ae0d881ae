package com.talmetec.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The topic state of TopicSubscriber: the last subscribed value per topic key, a flag set after a
 * successful subscribe, and an extra topic list kept as one comma-separated text in its stored
 * order (a topic name cannot hold a comma).
 */
public class PrefsStore {
    static final String NAME = "report_topics";
    static final String LIST_KEY = "topic_list";
    static final String FLAG_KEY = "topic_subscribed";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** The stored topic list as its raw text, or null when none is stored. */
    public static String readStoredString(Context context) {
        return prefs(context).getString(LIST_KEY, null);
    }

    /** The value last stored for the key, or "" when none is, never null. */
    public static String readValue(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void writeValue(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void writeFlag(Context context, boolean flag) {
        prefs(context).edit().putBoolean(FLAG_KEY, flag).apply();
    }

    public static String[] readList(Context context) {
        String stored = readStoredString(context);
        return stored == null ? new String[0] : TextUtils.split(stored, ",");
    }
}
