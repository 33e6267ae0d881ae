/*
 * Checks and requests storage, audio and screen capture permissions by calling PermissionManager's
 * request flows with fixed permission sets and dialog resources, and also shows a video info
 * dialog and posts a one-item page event. Each request method hands PermissionManager its own
 * PermissionCallback, which forwards grant, denial and dialog-shown events to the caller's
 * callback and skips them when that callback is null. The storage flows call
 * StoragePaths.ensureDirectories just before forwarding a grant, so the app folders exist when the
 * caller acts on it. The one shared instance is reached through InstanceHolder.getInstance.
 */
package com.rendalia.base.base.permission;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.base.R;
import com.rendalia.base.callback.CallbackManager;
import com.rendalia.base.extras.VideoExtras;
import com.rendalia.base.model.Models;
import com.rendalia.base.ui.TransparentScreenCaptureActivity;
import com.rendalia.base.util.ActivityLauncher;
import com.rendalia.base.util.FileUtils;
import com.rendalia.base.util.ItemList;
import com.rendalia.base.util.TemplatePrefs;
import com.rendalia.base.util.VideoInfoUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PermissionDialogHelper {
    private String tag = this.getClass().getSimpleName();
    private PermissionDialogHelper() {}

    /**
     * The JVM initializes this holder class once, on its first use, so every getInstance call
     * returns the same object without locking, and the private constructor stops other code from
     * making more.
     */
    public static class InstanceHolder {
        private static PermissionDialogHelper instance = new PermissionDialogHelper();

        public static PermissionDialogHelper getInstance() {
            return instance;
        }
    }

    /**
     * Returns a new ItemList whose only field set here is its items, which are the given paths.
     */
    public ItemList buildFromPaths(List<String> paths) {
        ItemList list = new ItemList();
        list.setItems(paths);
        return list;
    }

    /**
     * Reads the file's size and video metadata and shows them in a themed dialog that the close
     * icon dismisses; each text line is built from a string resource prefix followed by the value.
     */
    public void showVideoInfoDialog(Context context, String fileName) {
        long size = FileUtils.getFileSize(fileName);
        final String sizeStr = FileUtils.formatSize(size);
        final Dialog dialog = new Dialog(context, R.style.MDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_video_info, null, false);
        TextView tvDuration  = view.findViewById(R.id.tv_duration);
        TextView tvName = view.findViewById(R.id.tv_name);
        TextView tvSize = view.findViewById(R.id.tv_size);
        ImageView ivClose = view.findViewById(R.id.iv_close);
        int[] videoInfo = VideoInfoUtils.getVideoInfo(fileName);
        // Only a three-element result is used: index 2 is divided by 1000 to give the seconds that
        // formatElapsedTime expects, so 125000 becomes 125 and shows as "02:05". Any other length
        // leaves the duration view with its layout text.
        if (videoInfo.length == 3) {
            String durationStr = DateUtils.formatElapsedTime(videoInfo[2] / 1000);
            tvDuration.setText(context.getResources().getString(R.string.dialog_video_duration) + durationStr);
        }
        tvName.setText(context.getResources().getString(R.string.dialog_video_name) + FileUtils.getFileName(fileName));
        // The size line is skipped when formatSize gives null or an empty string.
        if (!TextUtils.isEmpty(sizeStr)) {
            tvSize.setText(context.getResources().getString(R.string.dialog_video_size) + sizeStr);
        }
        dialog.setContentView(view);
        dialog.create();
        dialog.show();

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Wraps the single file in a one-item TYPE_ADD page and posts it on the default EventBus.
     */
    public void postFileEvent(String fileName) {
        List<String> fileList = new ArrayList<>();
        fileList.add(fileName);
        Models.Page page = new Models.Page(Models.Page.TYPE_ADD);
        page.setItems(fileList);
        EventBus.getDefault().post(page);
    }

    /**
     * Asks for read and write external storage, with PermissionManager's explanation dialog shown
     * before the system prompt and the SD permission image as its icon.
     */
    public void requestSdCardPermission(final Context context, final PermissionManager.PermissionCallback callback) {
        final String[] permissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        PermissionManager.getInstance().requestPermissionsWithDialog(context, permissions, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted() {
                // Folders are created only when a callback exists, so with a null callback a grant
                // creates no directories.
                if (null != callback) {
                    StoragePaths.ensureDirectories();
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
                if (null != callback) {
                    callback.onDialogShown();
                }
                // Written each time the dialog is shown, even with a null callback, so the
                // preference records that the explanation appeared at least once.
                TemplatePrefs.putBoolean(context, "SD_PERMISSION_DIALOG_SHOW", true);
            }
        }, R.string.permission_sdpermission_title, R.string.permission_sdpermission_content, R.string.permission_allow, R.drawable.ic_sd_permission_bg);
    }

    /**
     * Same storage permissions, but the system prompt comes first and the rationale dialog with
     * deny and allow buttons appears only after a denial; its allow button starts a new system
     * request.
     */
    public void requestSdCardPermissionWithRationale(final Context context, final PermissionManager.PermissionCallback callback) {
        final String[] permissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        PermissionManager.getInstance().requestPermissionsWithSettingsDialog(context, permissions, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted() {
                if (null != callback) {
                    StoragePaths.ensureDirectories();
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
                if (null != callback) {
                    callback.onDialogShown();
                }
            }
        }, R.string.permission_sdpermission_title, R.string.permission_sd_function_content, R.string.permission_deny, R.string.permission_allow);
    }

    /**
     * Asks for audio recording through PermissionManager's fallback flow, which shows a rationale
     * dialog only after the system prompt is denied; no directories are created on this path.
     */
    public void requestRecordAudioPermission(final Context context, final PermissionManager.PermissionCallback callback) {
        final String[] permissions = new String[] {Manifest.permission.RECORD_AUDIO};

        PermissionManager.getInstance().requestPermissionsWithFallbackDialog(context, permissions, new PermissionManager.PermissionCallback() {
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
                if (null != callback) {
                    callback.onDialogShown();
                }
            }
        }, R.string.permission_sdpermission_title, R.string.permission_audio_permission_content, R.string.permission_deny, R.string.permission_allow);
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * hasPermission is read before the request, so the analytics event is sent only when storage
     * was missing at the start and this flow granted it. On denial PermissionManager shows an
     * overlay rather than a dialog, and onDialogShown is left empty, so the caller is not told
     * about it.
     */
    public void requestScreenCapturePermission(final Context context, final PermissionManager.PermissionCallback callback) {
        final String[] permissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        final boolean hasPermission = PermissionManager.getInstance().hasPermissions(context, permissions);

        PermissionManager.getInstance().requestPermissionsAndRecord(context, permissions, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted() {
                if (!hasPermission) {
                    Analytics.trackPermissionEvent("SdCardSuccess", "2");
                }
                // With launchIntent already set the grant is reported at once; otherwise the
                // transparent activity is started and the result comes back through the
                // PlayListener registered next.
                if (VideoExtras.launchIntent != null) {
                    if (null != callback) {
                        StoragePaths.ensureDirectories();
                        callback.onGranted();
                    }
                } else {
                    // No screen capture grant yet: ask for it through a transparent activity first
                    ActivityLauncher.start(context, TransparentScreenCaptureActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Cancel maps to onDenied and success to onGranted, and success creates the
                    // folders first, as in the other storage flows.
                    CallbackManager.getInstance().setPlayListener(new CallbackManager.PlayListener() {
                        @Override
                        public void onCancel() {
                            if (null != callback) {
                                callback.onDenied();
                            }
                        }

                        @Override
                        public void onSuccess() {
                            if (null != callback) {
                                StoragePaths.ensureDirectories();
                                callback.onGranted();
                            }
                        }
                    });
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
        }, R.string.permission_sdpermission_title, R.string.permission_sd_function_content, R.string.permission_deny, R.string.permission_allow);
    }
}
