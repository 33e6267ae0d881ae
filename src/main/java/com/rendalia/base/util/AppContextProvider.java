/*
 * Finds the process's Application through reflection on two framework classes and caches it in a
 * static field. AppGlobals.getInitialApplication is tried first; if that yields nothing or fails,
 * the finally block tries ActivityThread.currentApplication. Null is returned when both fail, and
 * a later call tries again.
 */
package com.rendalia.base.util;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Method;

public class AppContextProvider {

    private static Application application;

    public static Context getContext() {
        if (application == null) {
            Class<?> appGlobal = null;
            try {
                appGlobal = Class.forName("android.app.AppGlobals");
                Method getApp = appGlobal.getMethod("getInitialApplication");
                application = (Application) getApp.invoke(null);
                if (null != application) {
                    return application;
                } else {
                    // This exception is caught just below, so it only leads on to the fallback in
                    // finally.
                    throw new IllegalStateException("Static initialization of Applications must be on main thread.");
                }
            } catch (Exception e) {
            }
            finally {
                // Skipped when the first lookup succeeded, so the early return keeps its value.
                if (application == null) {
                    try {
                        Class<?> activityThread = Class.forName("android.app.ActivityThread");
                        Method currentApplication = activityThread.getMethod("currentApplication");

                        application = (Application) currentApplication.invoke(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return application;
    }
}
