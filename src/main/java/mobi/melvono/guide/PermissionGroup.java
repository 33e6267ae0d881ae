package mobi.melvono.guide;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import java.util.Arrays;

/**
 * A set of permissions of one kind: runtime permissions, asked for with the system dialog, or
 * special ones, granted on a Settings screen.
 */
public class PermissionGroup {
    private static final String[] SPECIAL = {Manifest.permission.SYSTEM_ALERT_WINDOW,
            Manifest.permission.WRITE_SETTINGS, Manifest.permission.PACKAGE_USAGE_STATS};

    private final String[] permissions;

    PermissionGroup(String[] permissions) {
        this.permissions = permissions;
    }

    private static boolean isSpecial(String permission) {
        return Arrays.asList(SPECIAL).contains(permission);
    }

    public boolean isSameType() {
        for (String permission : permissions) {
            if (isSpecial(permission) != isSpecial(permissions[0])) {
                return false;
            }
        }
        return true;
    }

    public boolean isSpecialPermission() {
        return isSpecial(permissions[0]);
    }

    public boolean isGranted(Context context) {
        PermissionChecker checker = new DefaultPermissionChecker();
        for (String permission : permissions) {
            if (!checker.isGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the system does not know one of the permissions, so no dialog can grant it.
     */
    public boolean isRestricted() {
        for (String permission : permissions) {
            try {
                if (!permission.equals(Manifest.permission.class.getField(permission.substring(permission.lastIndexOf('.') + 1)).get(null))) {
                    return true;
                }
            } catch (Exception e) {
                return true;
            }
        }
        return false;
    }

    /**
     * True before API 23, where permissions are granted at install and cannot be asked for.
     */
    public boolean isUnavailable() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }
}
