/*
 * Schedules a permission guide on the main thread and picks how to show it: a WindowGuide first,
 * then either an ActivityGuide or a ToastGuide depending on GuideSettings, logging which one
 * succeeded. GuideParams carries the permission names and an optional subtitle string resource
 * that the guide views read.
 */
package mobi.melvono.guide;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;

public class GuideLauncher {

    // Shows the guide after a short delay: as a window if possible, otherwise as an activity or a toast
    public static void showGuide(final Context context, final GuideParams config) {
        // The main-looper Handler runs the body on the UI thread whatever thread called showGuide,
        // and the 500 ms delay means context and config are used only after showGuide has
        // returned.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            WindowGuide byWindow = new WindowGuide(context, config);
            if (byWindow.show()) {
                Log.w("PermissionGuide","Current Guide By Window show");
            } else if (GuideSettings.useActivityGuide()) {
                ActivityGuide byActivity = new ActivityGuide(context, config);
                if (byActivity.show()) {
                    Log.w("PermissionGuide","Current Guide By Activity show");
                } else {
                    Log.w("PermissionGuide","Current Guide By Activity show error");
                }
            } else {
                ToastGuide byToast = new ToastGuide(context, config);
                if (byToast.show()) {
                    Log.w("PermissionGuide","Current Guide By Toast show");
                } else {
                    Log.w("PermissionGuide","Current Guide By Toast show error");
                }
            }
        }, 500);
    }

    public static class GuideParams implements Serializable {

        String[] permissions;
        int subtitleRes;

        public static GuideParams create() {
            return new GuideParams();
        }

        /**
         * subtitleRes stays 0 in this form, which UsageGuide treats as no subtitle.
         */
        public static GuideParams of(String[] permissions) {
            GuideParams params = create();
            params.permissions = permissions;
            return params;
        }

        public static GuideParams of(String[] permissions, int subtitleRes) {
            GuideParams params = create();
            params.permissions = permissions;
            params.subtitleRes = subtitleRes;
            return params;
        }

    }

}
