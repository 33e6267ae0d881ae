/*
 * Singleton entry point that hands permission work to other classes. Runtime requests become a
 * guide-package PermissionRequest, while overlay and settings requests start PermissionActivity
 * through its static launchers with the given callback.
 */
package mobi.melvono.permissionsdk;

import android.Manifest;
import android.content.Context;

/**
 *    权限管理的工具类
 */
public class PermissionManager {

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and class
     * initialisation makes that thread-safe.
     */
    private static class SingletonHolder {
        private static final PermissionManager INSTANCE = new PermissionManager();
    }

    public static PermissionManager getInstance() { return SingletonHolder.INSTANCE; }


    /**
     *  创建新的权限请求
     * @param permissions 目标权限集合, e.g. [ android.permission.CAMERA ]
     */
    public PermissionRequest createRequest(Context context,String... permissions) {
        // Fully qualified because this package has its own PermissionRequest interface, which is
        // the type this object is returned as.
        return new mobi.melvono.guide.PermissionRequest(context,permissions);
    }

    /**
     *  SYSTEM_ALERT_WINDOW 权限 管理.
     * @param callback 请求权限的回调
     */
    public void requestOverlayPermission(Context context,PermissionsCallback callback){
        PermissionActivity.requestDrawOverlays(context,new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW},callback);
    }

    /**
     *  需要跳转到设置界面的权限统一接口，
     * @param callback 请求权限的回调
     */
    public void requestSettingsPermission(Context context,String[] settingPermissions,PermissionsCallback callback){
        PermissionActivity.requestPermissionSettings(context,settingPermissions,callback);
    }

}
