/*
 * Two static lookups on a Context: the version code of any installed package by name, and the
 * context's own package name.
 */
package com.talmetec.report;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Version and package name of an installed package.
 */
public class AppInfo {

    public static int getVersionCode(Context context, String packageName) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when no installed package has that name.
        return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
