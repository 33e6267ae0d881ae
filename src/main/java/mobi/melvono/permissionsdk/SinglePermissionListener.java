package mobi.melvono.permissionsdk;

/**
 * Listener for one permission, with one method per outcome.
 */
public abstract interface SinglePermissionListener extends Listener {

    /**
     *   单个权限申请通过
     * @param permission managed permission granted
     */
    public abstract void onGranted(String permission);

    /**
     * 单个权限申请拒绝
     * @param permission managed permission denied
     */
    public abstract void onDenied(String permission);

    /**
     * 单个权限申请是需要有解释弹窗
     */
    public abstract void onRationale(String permission);

}
