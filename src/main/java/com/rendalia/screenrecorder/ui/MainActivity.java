/*
 * Runs the home screen: a three-page pager of video, image and settings fragments switched by
 * bottom tabs, plus stitch and delete buttons that act on the image fragment's selection. On start
 * it may prompt for storage and overlay permission, then shows the floating ball. Intents from the
 * notification bar or the floating window route to a tab. Screen-capture consent comes back
 * through onActivityResult and is kept in VideoExtras static fields. The static currentMode
 * decides whether that consent also takes a screenshot.
 */
package com.rendalia.screenrecorder.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.rendalia.base.BaseApplication;
import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.base.BaseActivity;
import com.rendalia.base.base.permission.PermissionDialogHelper;
import com.rendalia.base.base.permission.PermissionManager;
import com.rendalia.base.extras.VideoExtras;
import com.rendalia.base.model.Models;
import com.rendalia.base.pager.FragmentListAdapter;
import com.rendalia.base.util.FileUtils;
import com.rendalia.base.util.PrefUtils;
import com.rendalia.base.util.TemplatePrefs;
import com.rendalia.base.widget.ConfirmDialog;
import com.rendalia.base.widget.CustomViewPager;
import com.rendalia.base.widget.MainEditTabView;
import com.rendalia.base.widget.MainTabView;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.RecordEvents;
import com.rendalia.screenrecorder.capture.ScreenCapture;
import com.rendalia.screenrecorder.floatball.FloatBallManager;
import com.rendalia.screenrecorder.floatball.ScreenRecordManager;
import com.rendalia.screenrecorder.model.ImageItem;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as a ScreenRecordManager listener from initViews until onDestroy.
 */
public class MainActivity extends BaseActivity implements RecordEvents.RecordEventListener {

    /**
     * Pages sit at fixed indexes, video 0, image 1 and settings 2, and the show*Tab methods select
     * them by those numbers.
     */
    @BindView(R.id.fragment_container)
    CustomViewPager viewPager;
    @BindView(R.id.ll_bottom)
    LinearLayout ll_bottom;
    @BindView(R.id.tb_video)
    MainTabView tb_video;
    @BindView(R.id.tb_image)
    MainTabView tb_image;
    @BindView(R.id.tb_setting)
    MainTabView tb_setting;

    @BindView(R.id.tb_stitch)
    MainEditTabView tb_stitch;

    @BindView(R.id.tb_delete)
    MainEditTabView tb_delete;

    @BindView(R.id.tb_share)
    MainEditTabView tb_share;

    /**
     * Shown and hidden by the image fragment's edit-mode callbacks in bindFragmentCallbacks.
     */
    @BindView(R.id.ll_image_controller)
    LinearLayout ll_image_controller;

    /**
     * Holds the view the video fragment hands over while it is in selection mode.
     */
    @BindView(R.id.bottom_layout_container)
    FrameLayout bottom_layout_container;

    /**
     * Set in initViewPager, either to restored instances or to new ones; bindFragmentCallbacks,
     * onActivityResult and onKeyDown call into these without null checks.
     */
    private MainImageFragment imageFragment;
    private MainVideoFragment videoFragment = null;

    /**
     * Latest list from onSelectionChanged, held as given; null or empty means the stitch and
     * delete handlers do nothing.
     */
    private List<ImageItem> selectedImages;
    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always toasts.
     */
    private long lastBackPressTime;

    /**
     * Compared with currentMode in onActivityResult: a projection grant takes a screenshot
     * only when currentMode equals this value.
     */
    public static int screenshotMode = 1;
    /**
     * 0 means no screenshot waits on consent; onScreenshotRequested sets it to screenshotMode and
     * onActivityResult resets it to 0 whatever the outcome.
     */
    public static int currentMode;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {
        Analytics.sendRealActiveEvent("real_active", null, null, null);
        Analytics.trackView("HomeViewShow");

        // The capture and record singletons get this activity before the pager and tabs are built.
        ScreenCapture.InstanceHolder.getInstance().initialize(this);
        ScreenRecordManager.getInstance().initScreenSettings(this);

        if (PermissionDialogHelper.InstanceHolder.getInstance().isSupported()) {
            tb_share.setVisibility(View.GONE);
        }

        // Assigns imageFragment and videoFragment and binds their callbacks, so it must come
        // before anything that calls into the fragments.
        initViewPager();
        setupTabs();

        // Removed again in onDestroy.
        ScreenRecordManager.getInstance().addListener(this);
    }

    @Override
    public void onBackPressed() {
        // In image edit mode, back only leaves edit mode and never leaves the activity.
        if (imageFragment != null && imageFragment.isEditMode()) {
            MainImageFragment.postExitEditModeEvent();
        } else if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(this, R.string.toask_exit_app, Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called after an overlay grant, from checkPermissions when no overlay prompt is shown, and
     * 200 ms after each onResume.
     */
    private void showFloatWindow() {
        // Don't show the floating window while recording with "recording_hide_switch_states" on
        if (TemplatePrefs.getBoolean("recording_hide_switch_states", false)
                && ScreenRecordManager.getInstance().isRecording()) {
            return;
        }
        // Only show it when overlay permission is granted
        if (PermissionManager.getInstance().canDrawOverlays(this)) {
            FloatBallManager.getInstance().showWidgetIfAllowed(true);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Permission prompts start before the launch intent is routed to a tab.
        checkPermissions();
        handleLaunchIntent();
    }

    private void checkPermissions() {
        String[] permissions = { "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE" };

        // Check SD card permission
        if (!TemplatePrefs.getBoolean(this, "SD_PERMISSION_DIALOG_SHOW", false)) {
            // Marks the overlay as shown for as long as the storage dialog is up; grant and deny
            // both clear it.
            ScreenRecordManager.getInstance().setOverlayShown(true);
            PermissionDialogHelper.InstanceHolder.getInstance().requestSdCardPermission(
                    this, new PermissionManager.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            ScreenRecordManager.getInstance().setOverlayShown(false);
                            // Storage is now readable, so the video list is loaded again.
                            videoFragment.loadVideos();
                            // The pref makes only the first grant send the SdCardSuccess event.
                            if (!TemplatePrefs.getBoolean("ConstSDCardPermission", false)) {
                                TemplatePrefs.putBoolean("ConstSDCardPermission", true);
                                Analytics.trackPermissionEvent("SdCardSuccess", "0");
                            }
                        }

                        @Override
                        public void onDenied() {
                            ScreenRecordManager.getInstance().setOverlayShown(false);
                        }

                        @Override
                        public void onDialogShown() {
                            // No action needed
                        }
                    });
        }

        // Check overlay permission
        if (shouldShowOverlay()) {
            // Stored false before the dialog, so later calls to shouldShowOverlay return false and
            // the prompt is not repeated while the pref stays false.
            PrefUtils.putBoolean("IS_OVERLAY_SHOWED", false);
            PermissionManager.getInstance().requestOverlayPermissionDialog(this,
                    new PermissionManager.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            showFloatWindow();
                            // As with storage, the success event is sent once and guarded by its
                            // own pref.
                            if (!TemplatePrefs.getBoolean("ConstFloatPermission", false)) {
                                TemplatePrefs.putBoolean("ConstFloatPermission", true);
                                Analytics.trackPermissionEvent("FloatSuccess", "0");
                            }
                        }

                        @Override
                        public void onDenied() {
                            // No action needed
                        }

                        @Override
                        public void onDialogShown() {
                            // No action needed
                        }
                    });
        } else {
            // showFloatWindow checks the overlay permission itself, so without it this does
            // nothing.
            showFloatWindow();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reads getIntent(), which BaseActivity has just set to the new intent.
        handleLaunchIntent();
    }

    /**
     * Handle launch intent from the notification bar or the floating window
     */
    private void handleLaunchIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            // No intent to handle
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            // No extras to process
            return;
        }

        // The NotificationBar key is checked first; when both keys are present, Source is ignored.
        if (extras.containsKey("NotificationBar")) {
            // Handle notification bar intent
            String jumpTo = extras.getString("NotificationBar");
            if (TextUtils.isEmpty(jumpTo)) {
                return;
            }

            // Only "home" and "settings" act; any other value matches no case and changes nothing.
            switch (jumpTo) {
                case "home":
                    Analytics.trackNotification("LongNotificationHomeCli");
                    // Image edit mode and video selection are both left before the tab changes, so
                    // neither mode carries over to the opened page.
                    MainImageFragment.postExitEditModeEvent();
                    clearVideoSelection();
                    showVideoTab();
                    break;
                case "settings":
                    Analytics.trackNotification("LongNotificationSetCli");
                    MainImageFragment.postExitEditModeEvent();
                    clearVideoSelection();
                    showSettingTab();
                    break;
            }
        } else if (extras.containsKey("Source")) {
            // Handle floating window intent
            String source = extras.getString("Source");
            if (TextUtils.isEmpty(source)) {
                return;
            }

            // Only Source "FloatWindow" with Target "settings" acts; other sources or targets are
            // ignored.
            switch (source) {
                case "FloatWindow":
                    String target = extras.getString("Target");
                    if (TextUtils.isEmpty(target)) {
                        return;
                    }
                    if (target.equals("settings")) {
                        MainImageFragment.postExitEditModeEvent();
                        clearVideoSelection();
                        showSettingTab();
                    }
                    break;
            }
        }
    }

    private void requestScreenCapture() {
        // Below API 21 nothing is requested, so currentMode stays at screenshotMode with no result
        // to clear it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ScreenCapture.InstanceHolder.getInstance()
                    .requestProjectionPermission(this);
        }
    }

    private void clearVideoSelection() {
        if (videoFragment != null) {
            videoFragment.clearSelectionIfActive();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 on API 21 or later is handled; other results reach only the
        // superclass.
        if (requestCode != 1 || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        // Kept in static fields so later screenshots reuse this grant: onScreenshotRequested skips
        // the consent request while launchIntent is non-null.
        VideoExtras.resultCode = resultCode;
        VideoExtras.launchIntent = data;
        // Example: currentMode 1 equals screenshotMode 1 and data is non-null, so a screenshot is
        // taken; with null data, or with currentMode 0 when the request came from elsewhere, none
        // is taken.
        if (VideoExtras.launchIntent != null && MainActivity.currentMode == MainActivity.screenshotMode)
            this.imageFragment.captureScreenshot();
        // The screenshot request is answered; a later consent takes no screenshot.
        MainActivity.currentMode = 0;
        Analytics.trackPermission("RecorderSuccess");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addListener in initViews.
        ScreenRecordManager.getInstance().removeListener(this);
    }

    /**
     * Wired through MainActivity_ViewBinding, not a listener set in this class.
     */
    @OnClick(R.id.tb_stitch)
    public void onStitchClick() {
        if (selectedImages == null || selectedImages.size() == 0) {
            return;
        }
        // The upper bound is checked first: 10 selected gives the too-many toast, 1 gives the
        // at-least-two toast, and 2 to 9 proceed.
        if (selectedImages.size() > 9) {
            Toast.makeText(this, getString(R.string.stitch_no_more_nine), Toast.LENGTH_SHORT).show();
            return;
        }
        if (selectedImages.size() < 2) {
            Toast.makeText(this, getString(R.string.stitch_at_least_two), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(MainActivity.this, StitchImagesActivity.class);

        // Items with empty paths are skipped, so the list and the reported count can be smaller
        // than the selection.
        List<String> list = new ArrayList<>();
        for (int i = 0; i < selectedImages.size(); i++) {
            if (!TextUtils.isEmpty(selectedImages.get(i).getPath())) {
                list.add(selectedImages.get(i).getPath());
            }
        }
        intent.putExtra("intent_stitch_list", PermissionDialogHelper.InstanceHolder.getInstance().buildFromPaths(list));
        startActivity(intent);
        // Edit mode is left once the stitch screen has been started.
        MainImageFragment.postExitEditModeEvent();

        Analytics.trackHomeEvent("HomePicListEditSpliceCli", list.size() + "");


    }

    @OnClick(R.id.tb_delete)
    public void onDeleteClick() {

        // Tracked before the empty check, so the click is counted even when nothing is selected.
        Analytics.trackHome("HomePicListEditDelCli");

        if (selectedImages == null || selectedImages.size() == 0) {
            return;
        }

        new ConfirmDialog.ConfirmDialogBuilder(this)
                .setMessage(R.string.dialog_delete_msg)
                .setNegativeText(R.string.dialog_delete_cancel)
                .setPositiveText(R.string.dialog_delete_sure)
                .setListener(new ConfirmDialog.ConfirmDialogListener() {

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        // selectedImages is read again at confirm time; onSelectionChanged can
                        // replace or null it while the dialog is open, so the files removed are
                        // the selection at confirmation.
                        if (selectedImages == null)
                            return;

                        List<String> list = new ArrayList<>();
                        for (int i = 0; i < selectedImages.size(); i++) {
                            list.add(selectedImages.get(i).getPath());
                        }
                        FileUtils.deleteFiles(list);
                        showMessage(getString(R.string.main_image_delete));

                        // The deleted paths go out on the EventBus in a Models.Page of TYPE_DELETE.
                        Models.Page event = new Models.Page(Models.Page.TYPE_DELETE);
                        event.setItems(list);
                        EventBus.getDefault().post(event);
                    }

                    @Override
                    public void onDismiss() {
                    }
                }).build().show();
    }

    /**
     * Only the three page tabs get listeners here; stitch and delete clicks come from the binding
     * class.
     */
    private void setupTabs() {
        // Video tab is selected initially
        tb_video.setSelected(true);
        tb_image.setSelected(false);
        tb_setting.setSelected(false);

        tb_video.setOnClickListener(this::onVideoTabClick);
        tb_image.setOnClickListener(this::onImageTabClick);
        tb_setting.setOnClickListener(this::onSettingTabClick);
    }

    private void onVideoTabClick(View v) {
        showVideoTab();
    }

    private void onImageTabClick(View v) {
        showImageTab();
    }

    private void onSettingTabClick(View v) {
        showSettingTab();
    }

    /**
     * The guard makes tapping the current tab a no-op; otherwise exactly one tab is marked
     * selected, matching the page index.
     */
    private void showVideoTab() {
        if (!tb_video.isSelected()) {
            tb_video.setSelected(true);
            tb_image.setSelected(false);
            tb_setting.setSelected(false);
            viewPager.setCurrentItem(0);
        }
    }

    private void showImageTab() {
        if (!tb_image.isSelected()) {
            tb_video.setSelected(false);
            tb_image.setSelected(true);
            tb_setting.setSelected(false);
            viewPager.setCurrentItem(1);
        }
    }

    private void showSettingTab() {
        if (!tb_setting.isSelected()) {
            tb_video.setSelected(false);
            tb_image.setSelected(false);
            tb_setting.setSelected(true);
            viewPager.setCurrentItem(2);
        }
    }

    private void initViewPager() {
        // Check if Fragment exists
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        List<Fragment> list = new ArrayList<>();

        Log.e("LosMainActivity", "fragments.size: " + fragments.size());

        // Restored pages follow the order the fragment manager returns; fragments of any other
        // type are skipped.
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof MainImageFragment) {
                    list.add(fragment);
                    imageFragment = (MainImageFragment) fragment;
                    Log.e("LosMainActivity", "MainImageFragment");
                }
                if (fragment instanceof MainVideoFragment) {
                    list.add(fragment);
                    videoFragment = (MainVideoFragment) fragment;
                    Log.e("LosMainActivity", "MainVideoFragment");
                }
                if (fragment instanceof MainSettingFragment) {
                    list.add(fragment);
                }
            }
        } else {
            // First initialization
            imageFragment = new MainImageFragment();
            videoFragment = new MainVideoFragment();
            list.add(videoFragment);
            list.add(imageFragment);
            list.add(new MainSettingFragment());
        }

        // Set callbacks
        bindFragmentCallbacks();

        FragmentListAdapter adapter = new FragmentListAdapter(getSupportFragmentManager(), list);
        viewPager.setAdapter(adapter);
        viewPager.setScrollEnabled(false);
        viewPager.setCurrentItem(0);
        // With three pages a limit of 3 keeps every page alive, so switching tabs does not rebuild
        // fragments.
        viewPager.setOffscreenPageLimit(list.size());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Set callbacks for fragments
     */
    private void bindFragmentCallbacks() {
        // Set edit mode callback
        tb_stitch.setTabText(
                String.format(getResources().getString(R.string.main_tab_image_stitch), 0));
        imageFragment.setListener(new MainImageFragment.ImageActionListener() {
            @Override
            public void onEditModeEntered() {
                // The null check covers a callback arriving after unbind has cleared the bound
                // fields.
                if (ll_image_controller != null) {
                    ll_image_controller.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onEditModeExited() {
                if (ll_image_controller != null) {
                    ll_image_controller.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSelectionChanged(List<ImageItem> list) {
                selectedImages = list;
                // Delete and stitch appear active only when at least one image is selected.
                if (list != null && list.size() > 0) {
                    tb_delete.setSelected(true);
                    tb_stitch.setSelected(true);
                    tb_stitch.setTabText(
                            String.format(getResources().getString(R.string.main_tab_image_stitch),
                                    list.size()));
                } else {
                    tb_delete.setSelected(false);
                    tb_stitch.setSelected(false);
                    tb_stitch.setTabText(
                            String.format(getResources().getString(R.string.main_tab_image_stitch),
                                    0));
                }
            }

            @Override
            public void onScreenshotRequested() {
                // With no stored projection grant, record the mode so onActivityResult takes
                // the screenshot once the grant arrives.
                if (VideoExtras.launchIntent == null) {
                    // No projection grant yet: remember the mode and ask for one
                    MainActivity.currentMode = MainActivity.screenshotMode;
                    requestScreenCapture();
                } else {
                    // With a grant already stored, the screenshot is taken at once with no consent
                    // dialog.
                    imageFragment.captureScreenshot();
                }

            }
        });

        videoFragment.setSelectionListener(new MainVideoFragment.OnViewClickListener() {
            @Override
            public void onViewClick(View view) {
                // The container holds at most one view: it is emptied on every call and refilled
                // only while selection mode is on.
                bottom_layout_container.removeAllViews();
                if (videoFragment.isSelectionMode()) {
                    bottom_layout_container.setVisibility(View.VISIBLE);
                    bottom_layout_container.addView(view);
                } else {
                    bottom_layout_container.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The float check runs 200 ms later on the application's main handler, not inside
        // onResume.
        BaseApplication.getInstance().getMainHandler().postDelayed(this::delayedFloatCheck, 200);
    }

    /**
     * Delayed float permission check after onResume
     */
    private void delayedFloatCheck() {
        showFloatWindow();
    }

    /**
     * Check if overlay should be shown
     */
    private boolean shouldShowOverlay() {
        // The pref defaults to true, so a first launch without overlay permission returns true;
        // once checkPermissions stores false this returns false even if the permission is still
        // missing.
        boolean isOverlayShowed = PrefUtils.getBoolean("IS_OVERLAY_SHOWED", true);
        return !PermissionManager.getInstance().canDrawOverlays(this) && isOverlayShowed;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The video fragment sees every key first; when it consumes one, the activity's default
        // handling is skipped.
        if (videoFragment.handleBackKey(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void back(View view) {

    }
}
