/*
 * Builds the recorder's settings screen out of five groups of rows: the gray overlay, three
 * permission rows, five video rows, four recording-behaviour rows and two other rows. Each row is
 * bound by Butter Knife and copied into a per-group array, so loops can fill the rows by index
 * from parallel resource arrays; the setup methods read those arrays, so initViews has to have run
 * before them. Video and countdown choices go through SingleSelectDialog, which returns a position
 * that indexes both a label array and a value array; the value is stored in RecordConfig or
 * TemplatePrefs and the label is shown on the row. Switch rows flip a boolean in TemplatePrefs.
 * Permission rows hide once granted and are rechecked on resume and after each grant, while the
 * gray overlay stays visible until all three permissions are granted.
 */
package com.rendalia.screenrecorder.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;

import com.rendalia.base.annotation.ActivityFragmentInitParams;
import com.rendalia.base.base.BaseFragment;
import com.rendalia.base.base.permission.PermissionDialogHelper;
import com.rendalia.base.base.permission.PermissionManager;
import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.BaseApplication;
import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.eventbus.EventBusHelper;
import com.rendalia.base.eventbus.model.ClearEvent;
import com.rendalia.base.util.ActivityLauncher;
import com.rendalia.base.util.Logger;
import com.rendalia.base.util.TemplatePrefs;
import com.rendalia.base.util.TimeUtils;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.dialog.SdcardAvailableDialog;
import com.rendalia.screenrecorder.dialog.SingleSelectDialog;
import com.rendalia.screenrecorder.encoder.RecordConfig;
import com.rendalia.screenrecorder.floatball.FloatBallManager;
import com.rendalia.screenrecorder.widget.PermissionSettingItemView;
import com.rendalia.screenrecorder.widget.VideoSettingItemView;

import java.io.File;
import java.util.Arrays;

/**
 * The layout comes from the annotation; the bound fields below are filled from that layout by
 * MainSettingFragment_ViewBinding.
 */
@ActivityFragmentInitParams(layoutId = R.layout.fragment_main_setting)
public class MainSettingFragment extends BaseFragment
{
    /**
     * Used as the log tag in onActivityResult only.
     */
    private String tag = "MainSettingFragment";
    /**
     * Visible while any of the three permissions is missing and hidden once all are granted;
     * refreshPermissionState null-checks it because unbind sets this field to null.
     */
    @BindView(R.id.gray_view)
    View gray_view;
    @BindView(R.id.permission_sd_card)
    PermissionSettingItemView permission_sd_card;
    @BindView(R.id.permission_float_window)
    PermissionSettingItemView permission_float_window;
    @BindView(R.id.permission_notification)
    PermissionSettingItemView permission_notification;
    @BindView(R.id.resolution_item_view)
    VideoSettingItemView resolution_item_view;
    @BindView(R.id.quality_item_view)
    VideoSettingItemView quality_item_view;
    @BindView(R.id.fps_item_view)
    VideoSettingItemView fps_item_view;
    @BindView(R.id.orientation_item_view)
    VideoSettingItemView orientation_item_view;
    @BindView(R.id.location_item_view)
    VideoSettingItemView location_item_view;
    @BindView(R.id.recording_hide_item_view)
    VideoSettingItemView recording_hide_item_view;
    @BindView(R.id.recording_close_item_view)
    VideoSettingItemView recording_close_item_view;
    @BindView(R.id.recording_countdown_item_view)
    VideoSettingItemView recording_countdown_item_view;
    @BindView(R.id.recording_audio_item_view)
    VideoSettingItemView recording_audio_item_view;
    @BindView(R.id.other_share_item_view)
    VideoSettingItemView other_share_item_view;
    @BindView(R.id.other_about_item_view)
    VideoSettingItemView other_about_item_view;
    /**
     * 权限项的图标与描述数据
     */
    private int[] permissionIcons = new int[]{
            R.drawable.permission_write_read_icon,
            R.drawable.permission_float_window_icon,
            R.drawable.permission_notification_icon,
    };
    /**
     * Parallel to permissionIcons and permissionItems: index 0 is storage, 1 is overlay and 2 is
     * the notification listener, and setupPermissionItems reads all three by the same index.
     */
    private int[] permissionDescs = new int[]{
            R.string.permission_sd_card_desc,
            R.string.permission_float_window_desc,
            R.string.permission_notification_desc
    };
    /**
     * Setting录制视频Item视图架构数据
     */
    private int[] videoNames = new int[]{
            R.string.video_resolution,
            R.string.video_quality,
            R.string.video_fps,
            R.string.video_orientation,
            R.string.video_location
    };
    /**
     * Index 2 is a format string: the countdown row fills it with the current countdown label and
     * renders it through Html.fromHtml, while the other names are set directly.
     */
    private int[] recordingNames = {
            R.string.recording_hide,
            R.string.recording_close,
            R.string.recording_countdown,
            R.string.recording_audio};
    private int[] otherNames = {
            R.string.other_share,
            R.string.other_about};
    /**
     * 代表录制弹窗的数组文件
     */
    private int[] videoArrayNames = {
            R.array.video_resolution,
            R.array.video_quality,
            R.array.video_fps,
            R.array.video_orientation};

    /**
     * Paired by index with videoArrayNames: position k of a names array labels position k of the
     * matching values array, so each pair must keep the same length and order. Quality and fps
     * values are read as int arrays, resolution and orientation as string arrays. Only rows 0 to 3
     * have arrays; the location row at index 4 has none.
     */
    private int[] videoArrayValues = {
            R.array.video_resolution_value,
            R.array.video_quality_value,
            R.array.video_fps_value,
            R.array.video_orientation_value};
    /**
     * Five icons, one per video row; index 4 belongs to the location row, which has no name or
     * value array.
     */
    private int[] videoIcons = new int[]{
            R.drawable.setting_video_resolution,
            R.drawable.setting_video_quality,
            R.drawable.setting_video_fps,
            R.drawable.setting_video_orientation,
            R.drawable.setting_video_location
    };
    private int[] recordingIcons = {R.drawable.setting_recording_hide,
            R.drawable.setting_recording_close,
            R.drawable.setting_recording_countdown,
            R.drawable.setting_record_audio};
    private int[] otherIcons = {R.drawable.setting_other_share,
            R.drawable.setting_other_about};
    
    /**
     * Secondary text under each recording row, drawn in the recording parameter colour by
     * setupRecordingItems.
     */
    private int[] recordingParams = {R.string.recording_hide_params,
            R.string.recording_close_params,
            R.string.recording_countdown_params,
            R.string.recording_audio_params};

    /**
     * Filled in initViews in layout order so rows can be addressed by index; the sizes 3, 5, 4 and
     * 2 match the loop bounds in the setup methods.
     */
    private PermissionSettingItemView[] permissionItems = new PermissionSettingItemView[3];
    private VideoSettingItemView[] videoItems = new VideoSettingItemView[5];
    private VideoSettingItemView[] recordingItems = new VideoSettingItemView[4];
    private VideoSettingItemView[] otherItems = new VideoSettingItemView[2];
    //自定义权限申请管理类
    private PermissionManager permissionHelper  = null;

    // 请求SD卡读写权限
    private String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Every later index, from the setup loops to the click callbacks, refers to the positions
     * assigned here.
     */
    @Override
    protected void initViews(View view)
    {
        // 权限
        permissionItems[0] = permission_sd_card;
        permissionItems[1] = permission_float_window;
        permissionItems[2] = permission_notification;
        // 录制视频
        videoItems[0] = resolution_item_view;
        videoItems[1] = quality_item_view;
        videoItems[2] = fps_item_view;
        videoItems[3] = orientation_item_view;
        videoItems[4] = location_item_view;
        // 录制行为
        recordingItems[0] = recording_hide_item_view;
        recordingItems[1] = recording_close_item_view;
        recordingItems[2] = recording_countdown_item_view;
        recordingItems[3] = recording_audio_item_view;
        // 其他
        otherItems[0] = other_share_item_view;
        otherItems[1] = other_about_item_view;

        // When the dialog helper reports support, the share row is removed from the layout with
        // GONE; otherwise it stays as laid out.
        if (PermissionDialogHelper.InstanceHolder.getInstance().isSupported()) {
            other_share_item_view.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initData()
    {
        // Must be assigned before the setup calls, because setupPermissionItems and every
        // permission callback read it.
        permissionHelper = PermissionManager.getInstance();
        setupPermissionItems();
        setupVideoItems();
        setupRecordingItems();
        setupOtherItems();

    }

    /**
     * Runs on every resume, so a permission granted or revoked in system settings is reflected
     * when the user returns.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        //主线程延迟500,刷新权限的状态
        refreshPermissionState();
    }

    private void refreshPermissionState()
    {
        // The runnable runs on the main handler and keeps a reference to this fragment, so it can
        // still run after the views are unbound. permissionItems keeps its own references to the
        // rows, but gray_view is read through the bound field, which unbind may have nulled.
        BaseApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // The same three checks as setupPermissionItems, in the order of permissionItems.
                boolean havePermissionSdCard = permissionHelper.hasPermissions(context, permissions);
                boolean havePermissionFloatWindow = permissionHelper.canDrawOverlays(context);
                boolean isNotiEnabled = permissionHelper.isNotificationListenerEnabled(context);

                permissionItems[0].setVisibility(havePermissionSdCard ? View.GONE : View.VISIBLE);
                permissionItems[1].setVisibility(havePermissionFloatWindow ? View.GONE : View.VISIBLE);
                permissionItems[2].setVisibility(isNotiEnabled ? View.GONE : View.VISIBLE);

                if (gray_view != null) {
                    // The overlay hides only when all three checks pass; any single missing
                    // permission keeps it visible.
                    if (havePermissionSdCard && havePermissionFloatWindow && isNotiEnabled) {
                        gray_view.setVisibility(View.GONE);
                    } else {
                        gray_view.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, 500);

    }

    /**
     * Every row gets its click listener here, shown or not: refreshPermissionState changes
     * visibility only, so a row that shows again after a permission is revoked still asks for it.
     */
    public void setupPermissionItems()
    {
        // Read once here and used only for the rows' initial visibility; later changes come from
        // refreshPermissionState.
        boolean havePermissionSdCard = permissionHelper.hasPermissions(context, permissions);
        boolean havePermissionFloatWindow = permissionHelper.canDrawOverlays(context);
        boolean isNotiEnabled = permissionHelper.isNotificationListenerEnabled(context);

        // i indexes permissionIcons, permissionDescs and permissionItems together, so all three
        // must keep the same order.
        for(int i = 0; i < 3; i++) {
            permissionItems[i].setImageIcon(permissionIcons[i]);
            permissionItems[i].setTextDesc(permissionDescs[i]);

            switch(i)
            {
                // SD卡权限
                case 0:
                    permissionItems[i].setOnClickListener(v -> requestStoragePermission(v));
                    if (!havePermissionSdCard) {
                        permissionItems[i].setVisibility(View.VISIBLE);
                    } else {
                        permissionItems[i].setVisibility(View.GONE);
                    }
                    break;
                // 悬浮窗权限
                case 1:
                    permissionItems[i].setOnClickListener(v -> requestFloatWindowPermission(v));
                    if (!havePermissionFloatWindow) {
                        permissionItems[i].setVisibility(View.VISIBLE);
                    } else {
                        permissionItems[i].setVisibility(View.GONE);
                    }
                    break;
                // 信息提醒权限
                case 2:
                    permissionItems[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openNotificationSettings();
                        }
                    });
                    if (!isNotiEnabled) {
                        permissionItems[i].setVisibility(View.VISIBLE);
                    } else {
                        permissionItems[i].setVisibility(View.GONE);
                    }
                    break;

            }
        }

    }

    private void requestStoragePermission(View view)
    {
        // On grant, the rows are rechecked after the usual delay and a ClearEvent is posted on the
        // EventBus; denial and the helper's own dialog change nothing here.
        permissionHelper.requestPermissions(context, permissions, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted() {
                refreshPermissionState();
                // SD卡权限，发送EventBus更新
                ClearEvent clearEvent = new ClearEvent();
                EventBusHelper.getInstance().post(clearEvent);
            }

            @Override
            public void onDenied() {
            }

            @Override
            public void onDialogShown() {
                // 不处理
            }
        });
    }

    private void requestFloatWindowPermission(View view)
    {
        permissionHelper.requestOverlayPermission(context, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted() {
                refreshPermissionState();

                // 显示悬浮窗
                BaseApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (permissionHelper.canDrawOverlays(context)) {
                            FloatBallManager.getInstance().showWidgetIfAllowed(true);
                        }

                    }
                }, 300);
            }

            @Override
            public void onDenied() {
            }

            @Override
            public void onDialogShown() {
                // 不处理
            }
        });
    }

    /**
     * 打开通知监听设置页.
     */
    private void openNotificationSettings() {
        // If starting the settings screen throws, for example because no activity handles the
        // action, the exception is printed and the delayed guide is never scheduled.
        try {
            // Request code 100 links the return to onActivityResult, which rechecks the listener
            // state.
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");

            startActivityForResult(intent, 100);
            // 延迟提示
            BaseApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityAlive()) {
                        return;
                    }
                    ActivityLauncher.start(context, NotiPermissionShowActivity.class);
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the fragment still has an activity that is neither destroyed nor finishing; a
     * detached fragment gives false.
     */
    private boolean isActivityAlive()
    {
        Activity a = getActivity();
        if (a != null && !a.isDestroyed() && !a.isFinishing()) {
            return true;
        } else {
            return false;
        }
    }

    public void setupVideoItems()
    {
        // Each row's parameter shows the label whose value matches the stored setting; the lookups
        // fall back to the first label when nothing matches.
        int color = getResources().getColor(R.color.settings_content_parameter_color);
        for(int i = 0; i < 5; i++) {
            // Only the last row, location, hides its divider line.
            if (i == 4) {
                videoItems[i].setLineVisibility(View.GONE);
            }
            videoItems[i].setItemIcon(videoIcons[i]);
            videoItems[i].setItemContent(videoNames[i]);
            switch (i)
            {
                case 0:
                {
                    // Resolution values are strings, so indexOfString finds the stored value in
                    // the values array and that index picks the label.
                    String[] resolutionNames = resources.getStringArray(videoArrayNames[0]);
                    String[] resolutionValues = resources.getStringArray(videoArrayValues[0]);
                    String value = RecordConfig.getResolution();
                    videoItems[i].setParameter(resolutionNames[indexOfString(value, resolutionValues)], color);
                    break;
                }
                case 1:
                {
                    // getVideoBitRate() returns a stored value, not a position; it is matched against
                    // the value array to find the label.
                    int[] qualityValues = resources.getIntArray(videoArrayValues[i]);
                    String[] qualityNames = resources.getStringArray(videoArrayNames[i]);
                    int bitRate = RecordConfig.getVideoBitRate();
                    videoItems[i].setParameter(qualityNames[indexOfInt(bitRate, qualityValues)], color);
                    break;
                }
                case 2:
                {
                    int[] fpsValues = resources.getIntArray(videoArrayValues[i]);
                    String[] fpsNames = resources.getStringArray(videoArrayNames[i]);
                    int frameRate = RecordConfig.getFrameRate();
                    videoItems[i].setParameter(fpsNames[indexOfInt(frameRate, fpsValues)], color);
                    break;
                }
                case 3:
                {
                    String[] orientationValues = resources.getStringArray(videoArrayValues[i]);
                    String[] orientationNames = resources.getStringArray(videoArrayNames[i]);
                    String orientation = RecordConfig.getOrientation();
                    videoItems[i].setParameter(orientationNames[indexOfString(orientation, orientationValues)], color);
                    break;
                }
                case 4:
                    // The location row shows the videos directory path instead of a label from an
                    // array.
                    videoItems[i].setParameter(StoragePaths.videosDir, color);
                    break;
            }
            // i is copied to a final local so each lambda captures its own row index; color is
            // captured so the dialog callbacks can reuse it.
            final int index = i;
            videoItems[i].setOnClickListener(v -> showVideoOptionDialog(index, color, v));
        }
    }

    /**
     * Setting Resolution,FPS,Orientation,Quality,Location显示弹窗选择
     */
    private void showVideoOptionDialog(int i, int color, View v)
    {
        // fm stays null when the fragment has no activity; the dialog is then built but never
        // shown.
        SingleSelectDialog dialog = new SingleSelectDialog();
        FragmentManager fm = null;
        if(getActivity() != null) {
            fm = getActivity().getSupportFragmentManager();
        }
        switch(i)
        {
            case 0:
            {
                String[] resolutionValues = resources.getStringArray(videoArrayValues[0]);
                String[] resolutionNames = resources.getStringArray(videoArrayNames[0]);
                String value = RecordConfig.getResolution();
                // The initial selection is the index of the stored value, so the dialog opens with
                // the current setting checked; the listener receives the picked position.
                dialog.setData(getString(videoNames[0]),
                        Arrays.asList(resolutionNames),
                        (name, index) -> onResolutionPicked(i, resolutionNames, color, resolutionValues, name, index),
                        indexOfString(value, resolutionValues)
                        );
                if(null != fm) {
                    dialog.show(fm,null);
                }
                break;
            }
            case 1:
            {
                // Same pairing as in setupVideoItems; the picked position both relabels the row
                // and writes qualityValues[index] as the new bit rate.
                int[] qualityValues = resources.getIntArray(videoArrayValues[i]);
                String[] qualityNames = resources.getStringArray(videoArrayNames[i]);
                int bitRate = RecordConfig.getVideoBitRate();
                dialog.setData(getString(videoNames[i]),
                        Arrays.asList(qualityNames),
                        new SingleSelectDialog.OnItemClickListener() {
                            @Override
                            public void onItemClick(String value, int index) {
                                videoItems[i].setParameter(qualityNames[index], color);
                                RecordConfig.setVideoBitRate(qualityValues[index]);
                                Analytics.trackSettingsEvent("SetViewQualityCli", qualityNames[index]);
                            }

                        },
                        indexOfInt(bitRate, qualityValues));
                if(null != fm) {
                    dialog.show(fm,null);
                }
                break;
            }
            case 2:
            {
                int[] fpsValues = resources.getIntArray(videoArrayValues[i]);
                String[] fpsNames = resources.getStringArray(videoArrayNames[i]);
                int frameRate = RecordConfig.getFrameRate();
                dialog.setData(getString(videoNames[i]),
                        Arrays.asList(fpsNames),
                        new SingleSelectDialog.OnItemClickListener() {
                            @Override
                            public void onItemClick(String value, int index) {
                                videoItems[i].setParameter(fpsNames[index], color);
                                RecordConfig.setFrameRate(fpsValues[index]);
                                // Fps sends the numeric value to analytics, where quality sends
                                // the label.
                                Analytics.trackSettingsEvent("SetViewFpsCli", fpsValues[index] + "");
                            }
                        },
                        indexOfInt(frameRate, fpsValues));
                if(null != fm) {
                    dialog.show(fm, null);
                }
                break;
            }
            case 3:
            {
                // Orientation values are strings, so the picked value is stored as text through
                // RecordConfig.setOrientation.
                String[] orientationValues = resources.getStringArray(videoArrayValues[i]);
                String[] orientationNames = resources.getStringArray(videoArrayNames[i]);
                String orientation = RecordConfig.getOrientation();
                dialog.setData(getString(videoNames[i]),
                        Arrays.asList(orientationNames),
                        new SingleSelectDialog.OnItemClickListener() {
                            @Override
                            public void onItemClick(String value, int index) {
                                videoItems[i].setParameter(orientationNames[index], color);
                                RecordConfig.setOrientation(orientationValues[index]);
                                Analytics.trackSettingsEvent("SetViewOrientationCli", orientationValues[index]);
                            }

                        },
                        indexOfString(orientation, orientationValues));
                if(null != fm) {
                    dialog.show(fm, null);
                }
                break;
            }
            case 4:
            {
                // Location opens an information dialog rather than a picker: it shows free space
                // on external storage and an estimated recording time, and stores nothing.
                Analytics.trackSettings("SetViewLocationCli");
                SdcardAvailableDialog sd = new SdcardAvailableDialog();
                sd.setTexts(getString(videoNames[4]), getStorageAvailableText(), getRecordingTimeText());
                if(null != fm) {
                    sd.show(fm, null);
                }
                break;
            }
        }
    }

    /**
     * The row label, the stored resolution and the analytics label all come from the same index,
     * so they match only while the names and values arrays stay aligned.
     */
    private void onResolutionPicked(int row,
                                    String[] resolutionNames,
                                    int color,
                                    String[] resolutionValues,
                                    String value,
                                    int index) {

        videoItems[row].setParameter(resolutionNames[index], color);
        RecordConfig.setResolution(resolutionValues[index]);
        Analytics.trackSettingsEvent("SetViewResolutionCli", resolutionNames[index]);
    }

    /**
     * Returns the first index whose entry equals target, or 0 when none does, so an unknown stored
     * value shows the first option; for example "720" in {"480", "720", "1080"} gives 1. A null
     * target throws NullPointerException at equals.
     */
    private int indexOfString(String target, String[] array){
        int index = 0;
        for(int i = 0; i < array.length; i++){
            if(target.equals(array[i])){
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Same rule for ints, first match or else 0: with {15, 30, 60}, a target of 30 gives 1 and a
     * target of 25 gives 0.
     */
    private int indexOfInt(int target, int[] array){
        int index = 0;
        for(int i = 0; i < array.length; i++){
            if(target == array[i]){
                index = i;
                break;
            }
        }
        return index;
    }

    public void setupRecordingItems()
    {
        for(int i = 0; i < 4; i++)
        {
            // The last row hides its divider, and every row except the countdown row (index 2)
            // shows a switch.
            if(i == 3) {
                recordingItems[i].setLineVisibility(View.GONE);
            }
            if( 2 != i) {
                recordingItems[i].setShowSwitch(View.VISIBLE);
            }
            // Stays false for the countdown row, which has no switch. The defaults read below
            // (false, false, true) match those in onRecordingItemClick, so the first tap flips
            // what the switch shows.
            boolean isShowSwitchStates = false;
            switch(i)
            {
                case 0:
                    isShowSwitchStates = TemplatePrefs.getBoolean(
                            "recording_hide_switch_states", false);
                    break;
                case 1:
                    isShowSwitchStates = TemplatePrefs.getBoolean(
                            "recording_close_switch_states", false);
                    break;
                case 2: {
                    int[] countDownArrayValues = resources.getIntArray(R.array.recording_countdown_value);
                    String[] countDownArrayNames = resources.getStringArray(R.array.recording_countdown);
                    // The countdown is stored as a value under RecordingCountDown, default 3; its
                    // label is looked up and inserted into the row's format string.
                    int countDown = TemplatePrefs.getInt("RecordingCountDown",3);
                    String countDownText = countDownArrayNames[indexOfInt(countDown, countDownArrayValues)];
                    recordingItems[i].setItemContent(Html.fromHtml(getString(recordingNames[i], countDownText)));
                    break;
                }
                case 3:
                    isShowSwitchStates = TemplatePrefs.getBoolean(
                            "recording_audio_switch_states", true);
                    break;
            }
            recordingItems[i].setShowSwitchStates(isShowSwitchStates);
            recordingItems[i].setItemIcon(recordingIcons[i]);
            // The countdown row already has its formatted text, and setting the plain name here
            // would overwrite it.
            if(2 != i) {
                recordingItems[i].setItemContent(recordingNames[i]);
            }
            recordingItems[i].setParameter(recordingParams[i],
                    getResources().getColor(
                            R.color.settings_recording_content_parameter_color));

            final int index = i;
            recordingItems[i].setOnClickListener(v -> onRecordingItemClick(index, v));
        }
    }

    /**
     * Each switch row reads its stored flag, writes the opposite, updates the switch and sends 0
     * or 1 to analytics. For example, with no stored audio flag the default true is read, so the
     * first tap stores false and shows the silent tip.
     */
    private void onRecordingItemClick(int i, View v)
    {
        switch (i)
        {
            case 0:
                if (TemplatePrefs.getBoolean("recording_hide_switch_states",
                        false)) {
                    TemplatePrefs.putBoolean("recording_hide_switch_states", false);
                    recordingItems[i].setShowSwitchStates(false);
                    Analytics.trackSettingsEvent("SetViewHideFloatCli", "0");

                } else {
                    TemplatePrefs.putBoolean("recording_hide_switch_states", true);
                    recordingItems[i].setShowSwitchStates(true);
                    Analytics.trackSettingsEvent("SetViewHideFloatCli", "1");
                }
                break;
            case 1:
                if (TemplatePrefs.getBoolean("recording_close_switch_states",
                        false)) {
                    TemplatePrefs.putBoolean("recording_close_switch_states", false);
                    recordingItems[i].setShowSwitchStates(false);
                    Analytics.trackSettingsEvent("SetViewCloseFloatAndAppCli", "0");
                } else {
                    TemplatePrefs.putBoolean("recording_close_switch_states", true);
                    recordingItems[i].setShowSwitchStates(true);
                    Analytics.trackSettingsEvent("SetViewCloseFloatAndAppCli", "1");
                }
                break;
            case 2:{
                FragmentManager fm = null;
                if(getActivity() != null) {
                    fm = getActivity().getSupportFragmentManager();
                }
                int[] countDownArrayValues = resources.getIntArray(R.array.recording_countdown_value);
                String[] countDownArrayNames = resources.getStringArray(R.array.recording_countdown);
                // Uses the same key and default as setupRecordingItems, so the dialog preselects
                // the label already on the row.
                int countDown = TemplatePrefs.getInt("RecordingCountDown",3);

                SingleSelectDialog dialog = new SingleSelectDialog();
                dialog.setData(getString(R.string.recording_countdown_title),
                        Arrays.asList(countDownArrayNames),
                        (value, index) -> onCountdownPicked(countDownArrayNames, i, countDownArrayValues, value, index),
                        indexOfInt(countDown, countDownArrayValues));
                if(null != fm) {
                    dialog.show(fm, null);
                }
                break;
            }
            case 3:
                if (TemplatePrefs.getBoolean("recording_audio_switch_states",
                        true)) {
                    TemplatePrefs.putBoolean("recording_audio_switch_states", false);
                    recordingItems[i].setShowSwitchStates(false);
                    Analytics.trackSettingsEvent("SetViewAudioCli", "0");
                    ActivityLauncher.showToast(context,
                            R.string.recording_silent_tips,
                            Toast.LENGTH_SHORT);
                } else {
                    TemplatePrefs.putBoolean("recording_audio_switch_states", true);
                    recordingItems[i].setShowSwitchStates(true);
                    Analytics.trackSettingsEvent("SetViewAudioCli", "1");
                    ActivityLauncher.showToast(context,
                            R.string.recording_audio_tips,
                            Toast.LENGTH_SHORT);
                }
                break;
        }
    }

    /**
     * Rebuilds the countdown row text from the picked label, then stores the value at the same
     * index; picking position k stores countDownArrayValues[k].
     */
    private void onCountdownPicked(String[] countDownArrayNames, int i, int[] countDownArrayValues, String value, int index) {
        String title = countDownArrayNames[index];
        recordingItems[i].setItemContent(Html.fromHtml(getString(recordingNames[i], title)));
        TemplatePrefs.putInt("RecordingCountDown", countDownArrayValues[index]);
        Analytics.trackSettingsEvent("SetViewCountdownCli", countDownArrayValues[index] + "");
    }

    /**
     * Hides the divider only on the last row; each row's click goes to onOtherItemClick with its
     * index.
     */
    public void setupOtherItems()
    {
        for(int i = 0; i < 2; i++)
        {
            if(i == 1) {
                otherItems[i].setLineVisibility(View.GONE);
            }
            otherItems[i].setItemIcon(otherIcons[i]);
            otherItems[i].setItemContent(otherNames[i]);
            final int index = i;
            otherItems[i].setOnClickListener(v -> onOtherItemClick(index, v));
        }

    }

    /**
     * The about row, index 1, records the click and opens WelcomeActivity with fromTypeKey set to
     * true.
     */
    private void onOtherItemClick(int i, View v) {
        switch(i)
        {
            case 1:
                Analytics.trackSettings("SetViewAboutCli");
                Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                intent.putExtra(WelcomeActivity.fromTypeKey, true);
                startActivity(intent);
                break;
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 100 comes from openNotificationSettings. The listener state is checked directly
		// rather than through resultCode, and only success triggers a refresh and an analytics
		// event.
		if (requestCode == 100) {
			if (permissionHelper.isNotificationListenerEnabled(context)) {
				Logger.logDebug(tag, "通知栏管理权限请求成功");
				refreshPermissionState();
                Analytics.trackPermission("NotificationSuccess");
            }
		}
	}

    /**
     * 录制设置页显示.
     */
    @Override
    public void onFragmentShow() {
        super.onFragmentShow();
        Analytics.trackHome("HomeSettingsShow");
    }

    /**
     * Reads the usable bytes of the external storage root and formats them with the platform size
     * formatter into the available-space string.
     */
    private String getStorageAvailableText() {
        File sdPathFile = Environment.getExternalStorageDirectory();
        long totalSpace = sdPathFile.getTotalSpace();
        long usableSpace = sdPathFile.getUsableSpace();
        String usableSizeText = Formatter.formatFileSize(context, usableSpace);
        String totalSizeText = Formatter.formatFileSize(context, totalSpace);
        return String.format(getString(R.string.recording_storage_available), usableSizeText);
    }

    /**
     * Estimates how long recording can continue from the usable space on external storage and a
     * rate built from the current video and audio bit rates.
     */
    private String getRecordingTimeText() {
        File sdPathFile = Environment.getExternalStorageDirectory();
        long availableBlockSize = sdPathFile.getUsableSpace();
        // Two integer divisions turn usable bytes into whole megabytes and drop any remainder.
        long availableBlockSizeM = availableBlockSize/1024/1024;
        // Only the audio bit rate is divided by 1000.0 before the sum; the total is then divided
        // by 8192.0.
        double speedM = (RecordConfig.getVideoBitRate()+RecordConfig.getAudioBitRate()/1000.0)/8192.0;

        // The megabyte count divided by speedM is truncated to whole seconds, then converted to
        // microseconds for TimeUtils.formatDuration.
        long availableSeconds = (long)(availableBlockSizeM/speedM);

        return String.format(getString(R.string.recording_time_available),
                TimeUtils.formatDuration(TimeUtils.secondsToMicros(availableSeconds)));
    }

}
