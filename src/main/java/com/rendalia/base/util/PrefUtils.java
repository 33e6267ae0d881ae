/*
 * Typed reads and writes on one private SharedPreferences file, "pref_utils", reached through
 * BaseApplication.getInstance(); one getBoolean overload takes the context from the caller
 * instead. Writes use apply, which updates memory at once and saves to disk in the background, so
 * a read right after a put already sees the new value.
 */
package com.rendalia.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.rendalia.base.BaseApplication;

public class PrefUtils {

    public static void putString(String prefKey, String value) {
        SharedPreferences sp =  BaseApplication.getInstance().getSharedPreferences("pref_utils", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(prefKey, value);
        editor.apply();
    }

    public static String getString(String prefKey) {
        // Absent keys read as null.
        return getString(prefKey, null);
    }

    public static String getString(String prefKey, String defaultValue) {
        SharedPreferences sp =  BaseApplication.getInstance().getSharedPreferences("pref_utils", Context.MODE_PRIVATE);
        // A key stored under another type makes this getter throw ClassCastException, and the same
        // holds for the other getters.
        String value = sp.getString(prefKey, defaultValue);
        return value;
    }

    public static void putInt(String prefKey, int value) {
        SharedPreferences sp =  BaseApplication.getInstance().getSharedPreferences("pref_utils", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(prefKey, value);
        editor.apply();
    }

    public static int getInt(String prefKey) {
        // -1 stands for absent, so a stored -1 cannot be told apart from a missing key.
        return getInt(prefKey, -1);
    }

    public static int getInt(String prefKey, int defaultValue) {
        SharedPreferences sp =  BaseApplication.getInstance().getSharedPreferences("pref_utils", Context.MODE_PRIVATE);
        int value = sp.getInt(prefKey, defaultValue);
        return value;
    }

    public static void putFloat(String prefKey, float value) {
        SharedPreferences sp =  BaseApplication.getInstance().getSharedPreferences("pref_utils", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat(prefKey, value);
        editor.apply();
    }

    public static float getFloat(String prefKey, float defaultValue) {
        SharedPreferences sp =  BaseApplication.getInstance().getSharedPreferences("pref_utils", Context.MODE_PRIVATE);
        float value = sp.getFloat(prefKey, defaultValue);
        return value;
    }

    public static void putBoolean(String prefKey, boolean value) {
        SharedPreferences sp =  BaseApplication.getInstance().getSharedPreferences("pref_utils", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(prefKey, value);
        editor.apply();
    }

    public static boolean getBoolean(Context context, String prefKey, boolean defaultValue) {
        // Uses the same file name as the other methods, so with a context of this app it reads the
        // same data.
        SharedPreferences sp =  context.getSharedPreferences("pref_utils", Context.MODE_PRIVATE);
        boolean value = sp.getBoolean(prefKey, defaultValue);
        return value;
    }

    public static boolean getBoolean(String prefKey, boolean defaultValue) {
        return getBoolean(BaseApplication.getInstance(), prefKey, defaultValue);
    }

}
