/*
 * Callback that PermissionActivity invokes with one result per reported permission.
 */
package mobi.melvono.permissionsdk;

public abstract interface PermissionsCallback {

    /**
     * 批量权限申请回调
     */
    public abstract void onPermissions(PermissionResult[] permExecResults);


}
