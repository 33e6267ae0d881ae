/*
 * Caches facts about the running package in one lazily created instance: package info, app label,
 * and the "InstallChannel" value from manifest meta-data. getInstallChannel saves the first
 * non-empty channel it finds in the "appinstallinfo" preferences, and later manifest values are
 * not picked up after that. Lookup failures are swallowed and leave fields null, which the getters
 * turn into "". Static helpers read an integer from meta-data, test whether an Activity is still
 * usable and log the current thread's stack.
 */
package com.rendalia.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Map;

/**
 * @Description Helper to retrieve app's information
 */
public class AppInfo {
    private static AppInfo instance;
    private final Context context;

    private PackageInfo packageInfo = null;
    private String manifestChannel;
    private String appName;
    private String storedChannel;

    public AppInfo(Context context){
        // Keeps the application context so the cached instance holds no Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the context of the first call is used; later calls return the same instance whatever
     * they pass.
     */
    public static AppInfo getInstance(Context context) {
        if(instance == null) {
            instance = new AppInfo(context);

            instance.loadPackageInfo();
            instance.loadAppName();
            // Relies on getPackageName, which reloads package info, so it can still work if the
            // earlier load failed.
            instance.loadManifestChannel();
        }

        return instance;
    }

    private void loadPackageInfo()
    {
        try
        {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

        }
        catch (Exception e)
        {
        }
    }

    private void loadManifestChannel() {
        // A non-empty channel is read only once; an empty or missing one is retried on each call.
        if (!TextUtils.isEmpty(manifestChannel)) {
            return;
        }

        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            // metaData is null when the application declares none, and the resulting exception
            // leaves the channel null.
            manifestChannel = metaData.getString("InstallChannel");

        } catch (Exception e){
        }
    }

    private void loadAppName() {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            appName = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (Exception e) {
        }
    }

    public String getPackageName() {
        // Queries PackageManager again on every call instead of trusting the cached value.
        loadPackageInfo();

        return packageInfo != null? packageInfo.packageName : "";
    }

    public String getVersionName() {
        loadPackageInfo();
        return packageInfo != null? packageInfo.versionName : "";
    }

    public String getInstallChannel() {
        // Checks memory first, then the stored preference, then the manifest. With nothing stored
        // and a manifest value of "store", "store" is saved, and later manifest changes are
        // ignored because the preference answers first. An empty manifest value is stored as ""
        // and looked up again next time.
        if(TextUtils.isEmpty(storedChannel)) {
            SharedPreferences sp = context.getSharedPreferences("appinstallinfo", Context.MODE_PRIVATE);

            String channel = sp.getString("installchannel", null);
            if(TextUtils.isEmpty(channel)) {
                channel = getManifestChannel();

                SharedPreferences.Editor editor = sp.edit();
                editor.putString("installchannel", channel);
                editor.apply();
            }

            storedChannel = channel;
        }

        return storedChannel;
    }

    public String getManifestChannel() {
        loadManifestChannel();
        return manifestChannel == null? "" : manifestChannel;
    }

    public static String getInnerTid(Context context) {
        // Returned when the lookup throws, for example when there is no meta-data bundle; a bundle
        // without the key yields 0 from getInt instead.
        int innerTid = 472;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            innerTid = bundle.getInt("MyInnerTid");
        } catch (Exception e) {
        }
        return String.valueOf(innerTid);
    }

    public static boolean isActivityAlive(Context context)
    {
        boolean result = false;
        Activity activity;
        if(context == null) {
            return result;
        } else {
            // Any non-null context that is not an Activity throws ClassCastException here.
            activity = (Activity) context;
        }
        if(!activity.isFinishing() && activity.getWindow() != null) {
            result = true;
        }
        return result;
    }

    public static void logCallStack() {
        Map<Thread, StackTraceElement[]> ste = Thread.getAllStackTraces();
        if (ste.isEmpty()) {
            return;
        }
        // Takes the current thread's entry from a snapshot of all threads; each frame is logged as
        // its own debug line, most recent first.
        StackTraceElement[] ses = ste.get(Thread.currentThread());
        if (ses == null || ses.length == 0) {
            return;
        }
        int len = ses.length;
        for (int i = 0; i < len; i ++) {
            Logger.logDebug("STACK PRINT", "======call stack======" + ses[i].toString());
        }
        return;
    }
}
