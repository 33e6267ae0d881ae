package com.talmetec.report;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as digits only (yyyyMMdd, device zone), so they can stand in a topic name. A package that
 * cannot be read gives "", which TopicSubscriber skips.
 */
public class AppInfoUtil {

    private static String format(long millis) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(millis));
    }

    private static PackageInfo packageInfo(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static String getFirstInstallDate(Context context) {
        try {
            return format(packageInfo(context).firstInstallTime);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getLastUpdateDate(Context context) {
        try {
            return format(packageInfo(context).lastUpdateTime);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getCurrentDate() {
        return format(System.currentTimeMillis());
    }
}
