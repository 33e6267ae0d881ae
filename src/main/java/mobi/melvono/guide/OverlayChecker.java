package mobi.melvono.guide;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class OverlayChecker {
    /**
     * The overlay grant is an app-op, not a runtime permission; before API 23 it is granted at
     * install.
     */
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }
}
