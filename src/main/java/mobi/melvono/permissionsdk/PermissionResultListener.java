/*
 * Listener type whose single callback receives the final PermissionResult array of a request.
 */
package mobi.melvono.permissionsdk;

public abstract interface PermissionResultListener extends Listener {

    /**
     *   收集Permission授权的最终结果
     * @param permissionResults 具体的用户授权结果（用户允许、拒绝、点击不在申请） 参考PermissionResult
     */
    public abstract void onPermissionResults(PermissionResult[] permissionResults);

}
