/*
 * Thin wrapper over android.util.Log that writes every message under one fixed tag. Each method
 * does nothing unless the static enabled flag is set; it starts true and nothing in this class
 * changes it.
 */
package com.rendalia.base.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public class Logger {
    private static boolean enabled = true;

    public static void logInfo(Object pointObj) {
        if (enabled) {
            Log.i("EC-ScreenRecorder", String.valueOf(pointObj));
        }
    }

    public static void logError(Object pointObj) {
        if (enabled) {
            Log.e("EC-ScreenRecorder", String.valueOf(pointObj));
        }
    }

    public static void logError(String pointTitle, Object pointObj) {
        if (enabled) {
            // Written as "<title> error:<value>".
            Log.e("EC-ScreenRecorder", pointTitle + " error:" + pointObj);
        }
    }

    public static void logError(String tag, Throwable e) {
        if (enabled) {
            // The message is the tag, a newline, then the full stack trace with any causes.
            Log.e("EC-ScreenRecorder", tag + "\n" + stackTraceToString(e));
        }
    }

    public static void logWarn(Object pointObj) {
        if (enabled) {
            Log.w("EC-ScreenRecorder", String.valueOf(pointObj));
        }
    }

    public static void logDebug(Object ... pointObjs) {
        if (enabled) {
            StringBuilder sb = new StringBuilder();
            for (Object obj : pointObjs) {
                // Object arrays are expanded, so ("a", new String[]{"x","y"}) logs "a [x, y] "
                // with a trailing space. Primitive arrays are not Object[] and print as a type and
                // hash.
                if (obj instanceof Object[]) {
                    sb.append(Arrays.toString((Object[]) obj));
                } else {
                    sb.append(String.valueOf(obj));
                }
                sb.append(" ");
            }
            Log.d("EC-ScreenRecorder", sb.toString());
        }
    }


    public static void logInfo(String pointTitle, Object pointObj) {
        if (enabled) {
            Log.i("EC-ScreenRecorder", pointTitle + " " + pointObj);
        }
    }

    /**
     * Captures into a string the same text printStackTrace would print.
     */
    private static String stackTraceToString(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }
}
