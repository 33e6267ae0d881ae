/*
 * Wraps one SharedPreferences file opened in private mode by name. Each getter returns the default
 * when the key is absent. Writes go through the returned Editor, and the caller must apply or
 * commit it.
 */
package com.talmetec.report;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named private SharedPreferences file, read through the getters and written through edit().
 */
public class PreferenceStore {
    private final SharedPreferences prefs;

    public PreferenceStore(Context context, String name) {
        // Instances built with the same name read and write the same file.
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }
}
