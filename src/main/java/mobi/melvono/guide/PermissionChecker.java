/*
 * Decides whether one permission is granted for a context; PermissionGroup uses
 * DefaultPermissionChecker for this.
 */
package mobi.melvono.guide;

import android.content.Context;

public interface PermissionChecker {
    boolean isGranted(Context context, String permission);
}
