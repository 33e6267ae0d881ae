/*
 * Static factory that wraps a permissions array in a PermissionGroup, whose constructor is
 * package-private.
 */
package mobi.melvono.guide;

public class PermissionGroups {
    public static PermissionGroup of(String[] permissions) {
        return new PermissionGroup(permissions);
    }
}
