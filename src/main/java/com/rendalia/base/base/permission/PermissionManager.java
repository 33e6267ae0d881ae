/*
 * Checks and requests runtime, overlay and notification-listener permissions on top of the SDK
 * class of the same name, and reports through the PermissionCallback interface declared at the
 * end. The four runtime request flows differ in when an explanation appears:
 * requestPermissionsWithDialog shows a PermissionDialog before the system prompt, the fallback and
 * settings variants show a RationaleDialog only after a denial, and requestPermissionsAndRecord
 * shows an overlay instead. Each first calls hasPermissions and reports onGranted at once when
 * nothing is missing, and each asks the system through requestPermissions, which sends rationale
 * cases to the SDK's settings request. The shared requesting flag is set while a flow is open and
 * cleared by its dialog or overlay listeners; only requestPermissionsWithDialog reads it.
 */
package com.rendalia.base.base.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.rendalia.base.BaseApplication;
import com.rendalia.base.base.R;
import com.rendalia.base.callback.CallbackManager;
import com.rendalia.base.eventbus.EventBusHelper;
import com.rendalia.base.eventbus.model.BaseEvent;
import com.rendalia.base.service.NotificationsCollectorService;
import com.rendalia.base.util.Logger;
import com.rendalia.base.widget.PermissionDialog;
import com.rendalia.base.widget.RationaleDialog;
import com.rendalia.base.window.OverlayManager;

import mobi.melvono.permissionsdk.PermissionBatchListener;
import mobi.melvono.permissionsdk.PermissionResult;
import mobi.melvono.permissionsdk.PermissionsCallback;

public class PermissionManager {
    private static PermissionManager instance;
    // Set while a permission request or its explanation dialog is in progress
    private boolean requesting = false;

    public PermissionManager() {
    }

    /**
     * Creates the shared instance on the first call; synchronized so that concurrent first calls
     * get the same object.
     */
    public static synchronized PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * Runs the SDK request with a null listener and takes its boolean return as the answer. If the
     * SDK throws, the stack trace is printed and true is returned, so callers treat the
     * permissions as held.
     */
    public boolean hasPermissions(Context context, String[] permissions) {
        boolean result = true;
        try {
            result = mobi.melvono.permissionsdk.PermissionManager.getInstance().createRequest(context, permissions).execute(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same SDK check for SYSTEM_ALERT_WINDOW, with the result forced to true on API 19 and below.
     * If the check throws before that line, false is returned even on those versions.
     */
    public boolean canDrawOverlays(Context context) {
        boolean result = false;
        try {
            result = mobi.melvono.permissionsdk.PermissionManager.getInstance().createRequest(context, Manifest.permission.SYSTEM_ALERT_WINDOW).execute(null);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Lets the SDK run its overlay request and, when exactly one result comes back, checks it 300
     * ms later on the main handler; with any other result length this method never calls the
     * callback.
     */
    public void requestOverlayPermission(final Context context, final PermissionCallback callback) {
        mobi.melvono.permissionsdk.PermissionManager.getInstance().requestOverlayPermission(context, result -> {
            if (1 == result.length) {
                BaseApplication.getInstance().getMainHandler().postDelayed(() -> {
                    checkOverlayResult(result, context, callback);
                }, 300);
            }
        });
    }

    /**
     * A false SDK result is checked again with canDrawOverlays, so the grant is reported when
     * either says yes. result must have at least one element, and callback is called with no null
     * check.
     */
    private void checkOverlayResult(PermissionResult[] result, Context context, PermissionCallback callback) {
        boolean granted = true;
        if (!result[0].isGranted()) {
            if (!canDrawOverlays(context)) {
                granted = false;
                Logger.logDebug("PermissionManager", "startDrawOverlay, result = \u5f00\u542f\u5931\u8d25");
            } else {
                Logger.logDebug("PermissionManager", "startDrawOverlay, result = \u5f00\u542f\u6210\u529f");
            }
        } else {
            Logger.logDebug("PermissionManager", "startDrawOverlay, result = \u5f00\u542f\u6210\u529f");
        }
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }

    /**
     * Reads the secure setting that holds the enabled notification listeners as one string and
     * checks whether it contains NotificationsCollectorService's full class name; a null or empty
     * setting gives false.
     */
    public boolean isNotificationListenerEnabled(Context context) {
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        return !TextUtils.isEmpty(flat) && flat.contains(NotificationsCollectorService.class.getName());
    }

    /**
     * The system prompt is shown only after the user confirms the explanation dialog. Back
     * dismisses it and reports onDenied, while cancel only clears the flag and sends the caller
     * nothing.
     */
    public void requestPermissionsWithDialog(final Context context, final String[] permissions, final PermissionCallback callback, int titleId, int contentId, int btnTextId, int bgResId) {
        if (!this.hasPermissions(context, permissions)) {
            // A call that comes while another flow holds the flag is dropped, and its callback
            // gets no event.
            if (this.requesting) {
                return;
            }
            PermissionDialog dialog = new PermissionDialog.Builder(context)
                    .title(titleId)
                    .content(contentId)
                    .positiveButton(btnTextId)
                    .icon(bgResId)
                    .listener(new PermissionDialog.DialogListener() {
                        @Override
                        public void onConfirm() {
                            requesting = false;
                            requestPermissions(context, permissions, callback);
                        }

                        @Override
                        public void onCancel() {
                            requesting = false;
                        }

                        // Back is the only way to say no here, as the dialog has no deny button.
                        @Override
                        public void onDismiss() {
                            requesting = false;
                            if (callback != null) {
                                callback.onDenied();
                            }
                        }
                    })
                    .build();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            if (callback != null) {
                callback.onDialogShown();
            }
            // Set after the dialog is shown and onDialogShown has run, so only the listener
            // methods, which run later on user action, clear it.
            requesting = true;
        } else if (callback != null) {
            callback.onGranted();
        }
    }

    /**
     * Sends the system request first and, on denial, shows a RationaleDialog with deny and allow
     * buttons and tells the caller it was shown. Confirm reports onGranted and cancel reports
     * onDenied, while dismiss only clears the flag.
     */
    public void requestPermissionsWithFallbackDialog(final Context context, final String[] permissions, final PermissionCallback callback, final int titleId, final int contentId, final int negativeTextId, final int positiveTextId) {
        if (!this.hasPermissions(context, permissions)) {
            this.requestPermissions(context, permissions, new PermissionCallback() {
                @Override
                public void onGranted() {
                    requesting = false;
                    if (callback != null) {
                        callback.onGranted();
                    }
                }

                @Override
                public void onDenied() {
                    RationaleDialog dialog = new RationaleDialog.Builder(context)
                            .title(titleId)
                            .content(contentId)
                            .negativeButton(negativeTextId)
                            .positiveButton(positiveTextId)
                            .listener(new RationaleDialog.DialogListener() {
                                @Override
                                public void onConfirm() {
                                    requesting = false;
                                    if (callback != null) {
                                        callback.onGranted();
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    requesting = false;
                                    if (callback != null) {
                                        callback.onDenied();
                                    }
                                }

                                @Override
                                public void onDismiss() {
                                    requesting = false;
                                }
                            })
                            .build();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    if (callback != null) {
                        callback.onDialogShown();
                    }
                }

                @Override
                public void onDialogShown() {

                }
            });
            requesting = true;
        } else if (callback != null) {
            callback.onGranted();
        }
    }

    /**
     * Like the fallback flow, except that the rationale's allow button starts a new system request
     * with the caller's own callback, so a second denial goes straight to callback.onDenied with
     * no further rationale. The dialog is shown only over a live Activity.
     */
    public void requestPermissionsWithSettingsDialog(final Context context, final String[] permissions, final PermissionCallback callback, final int titleId, final int contentId, final int negativeTextId, final int positiveTextId) {
        if (!this.hasPermissions(context, permissions)) {
            this.requestPermissions(context, permissions, new PermissionCallback() {
                @Override
                public void onGranted() {
                    requesting = false;
                    if (callback != null) {
                        callback.onGranted();
                    }
                }

                @Override
                public void onDenied() {
                    RationaleDialog dialog = new RationaleDialog.Builder(context)
                            .title(titleId)
                            .content(contentId)
                            .negativeButton(negativeTextId)
                            .positiveButton(positiveTextId)
                            .listener(new RationaleDialog.DialogListener() {
                                @Override
                                public void onConfirm() {
                                    requesting = false;
                                    requestPermissions(context, permissions, callback);
                                }

                                @Override
                                public void onCancel() {
                                    requesting = false;
                                    if (callback != null) {
                                        callback.onDenied();
                                    }
                                }

                                @Override
                                public void onDismiss() {
                                    requesting = false;
                                }
                            })
                            .build();
                    dialog.setCanceledOnTouchOutside(false);
                    Activity activity = null;
                    if (context instanceof Activity) {
                        activity = (Activity)context;
                    }
                    // For a non-Activity or closing Activity the dialog is not shown, and the
                    // caller is told of the denial at once.
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        dialog.show();
                        if (callback != null) {
                            callback.onDialogShown();
                        }
                    } else {
                        requesting = false;
                        if (callback != null) {
                            callback.onDenied();
                        }
                    }
                }

                @Override
                public void onDialogShown() {

                }
            });
            requesting = true;
        } else if (callback != null) {
            callback.onGranted();
        }
    }

    /**
     * On denial, shows an overlay with the given title and content instead of a dialog and waits
     * for its exit to request again. The button texts are not used.
     */
    public void requestPermissionsAndRecord(final Context context, final String[] permissions, final PermissionCallback callback, final int titleId, final int contentId, final int negativeTextId, final int positiveTextId) {
        if (!this.hasPermissions(context, permissions)) {
            this.requestPermissions(context, permissions, new PermissionCallback() {
                @Override
                public void onGranted() {
                    requesting = false;
                    if (callback != null) {
                        callback.onGranted();
                    }
                }

                @Override
                public void onDenied() {
                    // The overlay's answer comes back through a StateListener on CallbackManager:
                    // deny only clears the flag, so the caller hears nothing on that path, while
                    // allow starts a new request with the caller's own callback.
                    OverlayManager.getInstance().show(titleId, contentId);
                    CallbackManager.getInstance().setStateListener(new CallbackManager.StateListener() {
                        @Override
                        public void onDeny() {
                            requesting = false;
                        }

                        @Override
                        public void onAllow() {
                            requesting = false;
                            requestPermissions(context, permissions, callback);
                        }
                    });
                }

                @Override
                public void onDialogShown() {

                }
            });
            requesting = true;
        } else if (callback != null) {
            callback.onGranted();
        }
    }

    /**
     * Runs one SDK request and maps its batch listener onto PermissionCallback. Grant and denial
     * are forwarded directly when the callback is non-null. onRationale posts an event and then
     * asks the SDK's settings request again, and checkAllGranted turns that result into a single
     * grant or denial.
     */
    public void requestPermissions(final Context context, final String[] permissions, final PermissionCallback callback) {
        mobi.melvono.permissionsdk.PermissionManager.getInstance().createRequest(context, permissions).execute(new PermissionBatchListener() {
            // Calls onGranted only when every non-null result is granted, otherwise onDenied. Null
            // entries are skipped.
            private void checkAllGranted(PermissionResult[] permissions, PermissionCallback callback) {
                boolean allGranted = true;
                for (PermissionResult result : permissions) {
                    // For example, results of granted, null and denied give allGranted false and
                    // onDenied; an array with only null entries counts as granted.
                    if (result != null && !result.isGranted()) {
                        allGranted = false;
                    }
                }
                if (allGranted) {
                    callback.onGranted();
                } else {
                    callback.onDenied();
                }
            }

            @Override
            public void onGranted(String[] permissions) {
                if (callback != null) {
                    callback.onGranted();
                }
            }

            @Override
            public void onDenied(String[] permissions) {
                if (callback != null) {
                    callback.onDenied();
                }
            }

            @Override
            public void onRationale(String[] rationalePermissions) {
                // A null or empty rationale list returns here, and the caller gets no event.
                if (rationalePermissions == null || rationalePermissions.length <= 0) {
                    return;
                }

                Logger.logDebug("PermissionManager", "go Settings, begin");
                showAppSettings();
                // permissions here is the method's own parameter, so the settings request covers
                // every permission that was asked for, not only those in rationalePermissions.
                mobi.melvono.permissionsdk.PermissionManager.getInstance().requestSettingsPermission(context, permissions, new PermissionsCallback() {
                    @Override
                    public void onPermissions(PermissionResult[] permissionResults) {
                        Logger.logDebug("PermissionManager", "go Settings, result");
                        // A null or empty result array sends the caller no event.
                        if (permissionResults != null && permissionResults.length > 0) {
                            checkAllGranted(permissionResults, callback);
                        }
                    }
                });
                Logger.logDebug("PermissionManager", "go Settings, end");
            }
        });
    }

    /**
     * Only posts a new BaseEvent on EventBusHelper; opening a settings screen, if anything does,
     * is left to whoever receives that event.
     */
    private void showAppSettings() {
        BaseEvent event = new BaseEvent();
        EventBusHelper.getInstance().post(event);
    }

    /**
     * Shows the overlay explanation dialog with allow and deny buttons. Allow runs
     * requestOverlayPermission and forwards its result, deny reports onDenied, and dismiss reports
     * onCanceled. This flow neither reads nor sets the requesting flag.
     */
    public void requestOverlayPermissionDialog(final Context context, final PermissionCallback callback) {
        PermissionDialog dialog = new PermissionDialog.Builder(context)
            .title(R.string.title_overlay_permission)
            .content(R.string.content_overlay_permission)
            .positiveButton(R.string.permission_allow)
            .negativeButton(R.string.permission_deny)
            .icon(R.drawable.ic_overlay_permission_bg)
            .listener(new PermissionDialog.DialogListener() {
                @Override
                public void onConfirm() {
                    // The inner callback is never null, which checkOverlayResult relies on because
                    // it calls the callback without a check.
                    requestOverlayPermission(context, new PermissionCallback() {
                        @Override
                        public void onGranted() {
                            if (null != callback) {
                                callback.onGranted();
                            }
                        }

                        @Override
                        public void onDenied() {
                            if (null != callback) {
                                callback.onDenied();
                            }
                        }

                        @Override
                        public void onDialogShown() {

                        }
                    });
                }

                @Override
                public void onCancel() {
                    if (null != callback) {
                        callback.onDenied();
                    }
                }

                @Override
                public void onDismiss() {
                    if (null != callback) {
                        callback.onCanceled();
                    }
                }
            }).build();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        if (null != callback) {
            callback.onDialogShown();
        }
    }

    /**
     * onDialogShown reports that an explanation dialog has appeared. onCanceled has an empty
     * default, so implementers need not override it; in this class only
     * requestOverlayPermissionDialog's dismiss calls it.
     */
    public interface PermissionCallback {
        void onGranted();
        void onDenied();
        void onDialogShown();
        default void onCanceled() {

        }
    }
}
