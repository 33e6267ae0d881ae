/*
 * Reads and writes ints and booleans in the "template" preferences file. The overloads without a
 * context take it from AppContextProvider.getContext(), so they need that lookup to have found the
 * Application.
 */
package com.rendalia.base.util;

import android.content.Context;
import android.content.SharedPreferences;

public class TemplatePrefs {
    public static SharedPreferences getTemplatePrefs(Context context) {
        // MODE_MULTI_PROCESS makes each getSharedPreferences call reload the file if another
        // process changed it. Writes still go through apply.
        return context.getSharedPreferences("template", Context.MODE_MULTI_PROCESS);
    }

    public static int getInt(String key, int defValue){
        return getTemplatePrefs(AppContextProvider.getContext()).getInt(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue){
        return getTemplatePrefs(AppContextProvider.getContext()).getBoolean(key, defValue);
    }

    public static void putInt(String key, int value){
        getTemplatePrefs(AppContextProvider.getContext()).edit().putInt(key, value).apply();
    }

    public static void putBoolean(String key, boolean value){
        getTemplatePrefs(AppContextProvider.getContext()).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue){
        return getTemplatePrefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value){
        getTemplatePrefs(context).edit().putBoolean(key, value).apply();
    }
}
