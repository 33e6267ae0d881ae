package mobi.melvono.permissionsdk;

/**
 * Batch listener; each callback receives the subset of permissions it concerns.
 */
public abstract interface PermissionBatchListener extends Listener {

    /**
     *   指定的权限全部完成授权
     * @param permissions 完成授权的权限列表
     */
    public abstract void onGranted(String[] permissions);

    /**
     * 指定的权限部分（至少一个）未授权
     * @param permissions 未授权的权限列表
     */
    public abstract void onDenied(String[] permissions);

    /**
     * 指定的权限部分（至少一个）需要解释
     */
    public abstract void onRationale(String[] permissions);

}
