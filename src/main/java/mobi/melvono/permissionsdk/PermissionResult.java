package mobi.melvono.permissionsdk;

import java.io.Serializable;

/**
 * The outcome for one permission. Status 0 is granted, 1 denied (can be asked again), 2 denied
 * with "never ask again", which needs an explanation or the Settings screen.
 */
public class PermissionResult implements Serializable {
    private final String permission;
    private final int status;

    public PermissionResult(String permission, int status) {
        this.permission = permission;
        this.status = status;
    }

    public String getPermission() {
        return permission;
    }

    public boolean isGranted() {
        return status == 0;
    }

    public boolean isDenied() {
        return status == 1;
    }

    public boolean isRationale() {
        return status == 2;
    }
}
