package mobi.melvono.guide;

import android.os.Build;

public class GuideSettings {
    /**
     * From API 30 a toast with its own view is not shown for an app in the background, which is
     * where the app is while Settings is open; the guide then opens its own activity.
     */
    public static boolean useActivityGuide() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}
