package mobi.melvono.guide;

/**
 * The permissions that PermissionActivity asks the system for.
 */
public class RuntimeRequest {
    private final String[] permissions;

    RuntimeRequest(String[] permissions) {
        this.permissions = permissions;
    }

    public String[] getPermissions() {
        return permissions;
    }
}
