package mobi.melvono.guide;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class DefaultPermissionChecker implements PermissionChecker {
    /**
     * Runtime permissions are granted at install before API 23. The overlay permission is asked
     * of OverlayChecker, since checkSelfPermission always reports it denied.
     */
    @Override
    public boolean isGranted(Context context, String permission) {
        if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
            return OverlayChecker.canDrawOverlays(context);
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
