/*
 * Adds the permission guide view as an overlay window that takes neither focus nor touches, then
 * removes it after a delay posted to the main looper. show() returns false when overlay drawing is
 * not allowed or when any step throws.
 */
package mobi.melvono.guide;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Shows the guide as an overlay window for 5 seconds. Needs the overlay permission, which the
 * app does not have while it is asking for it.
 */
public class WindowGuide {
    private final Context context;
    private final GuideLauncher.GuideParams config;

    public WindowGuide(Context context, GuideLauncher.GuideParams config) {
        this.context = context;
        this.config = config;
    }

    public boolean show() {
        // Returns before any view or window is created, so a missing permission never reaches
        // addView.
        if (!OverlayChecker.canDrawOverlays(context)) {
            return false;
        }
        try {
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final PermissionGuideView guideView = new PermissionGuideView(context, config);
            // The window takes the guide's own width and height. API 26 and later use
            // TYPE_APPLICATION_OVERLAY for app overlays, while older releases use TYPE_PHONE. The
            // two flags let key and touch input pass through to whatever lies underneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    guideView.getGuideWidth(), guideView.getGuideHeight(),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params.y = guideView.getGuideY();
            windowManager.addView(guideView, params);
            // The removal always runs on the main looper 5000 ms later, whichever thread called
            // show(). The window manager and view are final so the lambda can capture them.
            new Handler(Looper.getMainLooper()).postDelayed(() -> windowManager.removeView(guideView), 5000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
