/*
 * Device helpers for collapsing the notification shade through reflection on StatusBarManager,
 * reading screen size and status bar height, lenient integer parsing, and flagging one exact
 * device brand and model. The reflective call and the parse print their failures and carry on
 * instead of throwing.
 */
package com.rendalia.base.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class DeviceUtils {

    private static String TAG = "AppUtil";

    public static void collapseStatusBar(Context context){
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            // Releases up to API 16 name the method collapse; later ones name it collapsePanels.
            String methodName = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) ? "collapse" : "collapsePanels";
            Method collapse = statusbarManager.getMethod(methodName);
            collapse.invoke(statusBarService);
        } catch(Exception e) {
            // A missing service, method or permission ends up here, and the shade simply stays
            // open.
            e.printStackTrace();
        }
    }

    public static int getScreenWidth(Context activityContext) {
        WindowManager wm = (WindowManager) activityContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Each call builds fresh metrics from the default display, so the value follows the
        // current rotation.
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public static int getScreenHeight(Context activityContext) {
        WindowManager wm = (WindowManager) activityContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }


    /**
     * The height of the status bar in pixels, or 0 when the system does not say.
     */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the framework has no such dimension, which selects the 0
        // result.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Null or non-numeric input returns 0, the same as a parsed "0".
     */
    public static int parseIntSafe(String number) {
        try {
          return Integer.parseInt(number);
        }catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static final int MIX2_CTS = 1000;
    public static int getDeviceFlag() {
        String brand = Build.BRAND + "-" + Build.MODEL;
        Logger.logDebug(TAG, "Brand = " + Build.BRAND + ", Model = " + Build.MODEL);
        // The match is exact and case-sensitive on "<brand>-<model>"; every other device gets 0.
        if("Xiaomi-MIX 2S".equals(brand)) {
            return MIX2_CTS;
        }
        return 0;
    }
}
