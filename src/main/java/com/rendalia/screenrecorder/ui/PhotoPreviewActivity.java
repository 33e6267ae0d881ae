/*
 * Shows a swipeable pager of image files passed in by intent, puts the current file name in the
 * toolbar, and offers info, edit and delete actions on the visible image. Both initViews and
 * onNewIntent read the path list and start index, then showImages sets imagePaths and currentPath
 * and rebuilds the pager through setupPager. The page-change listener keeps currentPath in step
 * with the page on screen. Tapping a page fades and slides the toolbar and bottom bar in or out. A
 * successful edit replaces the list with the edited output, and a confirmed delete removes the
 * file, posts an EventBus event and finishes.
 */
package com.rendalia.screenrecorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.annotation.ActivityFragmentInitParams;
import com.rendalia.base.base.BaseActivity;
import com.rendalia.base.base.permission.PermissionDialogHelper;
import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.model.Models;
import com.rendalia.base.util.FileUtils;
import com.rendalia.base.util.ItemList;
import com.rendalia.base.util.Logger;
import com.rendalia.base.util.NotificationUtils;
import com.rendalia.base.widget.CommonToolbar;
import com.rendalia.base.widget.ConfirmDialog.ConfirmDialogBuilder;
import com.rendalia.base.widget.ConfirmDialog.ConfirmDialogListener;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.adapter.ImagePagerAdapter;
import com.rendalia.screenrecorder.floatball.ImageInfoManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

@ActivityFragmentInitParams(layoutId = R.layout.activity_photo_preview)
public class PhotoPreviewActivity extends BaseActivity {

    /**
     * Intent extra keys: imgPathExtra carries a serializable ItemList of paths, imgPositionExtra
     * the start index and fromTypeExtra the source type.
     */
    public static String imgPathExtra = "img_path";
    public static String imgPositionExtra = "img_position";
    //图片预览来源类型
    public static String fromTypeExtra = "FROM_TYPE";
    /**
     * Only this fromType value makes cancelCaptureNotification act; the default 0 leaves the
     * notification alone.
     */
    public static int fromTypeRecord = 1;

    /**
     * Path of the image now on screen; the info, edit and delete actions all read it when they
     * run.
     */
    private String currentPath;
    private List<String> imagePaths;
    private ImagePagerAdapter pagerAdapter;
    /**
     * Kept so that setupPager can attach the same tap handler to every adapter it builds.
     */
    private View.OnClickListener pageClickListener;
    @BindView(R.id.pager)
    ViewPager mPager;

    @BindView(R.id.toolbar)
    CommonToolbar toolbar;

    @BindView(R.id.ll_share)
    LinearLayout ll_share;

    /**
     * Bottom bar's Y position, stored once layout has run by the post in initData.
     */
    private float bottomY;

    @BindView(R.id.ll_bottom)
    LinearLayout ll_bottom;

    private int fromType = 0;

    @Override
    protected void initViews() {
        Analytics.trackPic("PicPreViewShow");
        // The share row is hidden whenever the permission helper reports itself as supported.
        if (PermissionDialogHelper.InstanceHolder.getInstance().isSupported()) {
            ll_share.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        fromType = intent.getIntExtra(fromTypeExtra, 0);
        cancelCaptureNotification();
        // The paths arrive as an ItemList, and its getItems list is handed to showImages.
        ItemList items = (ItemList) intent.getSerializableExtra(imgPathExtra);
        int position = intent.getIntExtra(imgPositionExtra, 0);

        showImages(items.getItems(), position);
    }

    private void cancelCaptureNotification() {
        if (fromType == fromTypeRecord) {
            NotificationUtils.cancelNotification(101);
        }
    }

    private void setupPager(List<String> paths, int position) {
        // Keeps three pages on each side of the current one alive.
        mPager.setOffscreenPageLimit(3);
        // Turns a 15dp gap into pixels; at density 2.0 that is 30 px.
        int pageMargin = (int) (getResources().getDisplayMetrics().density * 15);
        mPager.setPageMargin(pageMargin);
        pagerAdapter = new ImagePagerAdapter(PhotoPreviewActivity.this, paths);
        // Each new adapter gets the tap handler, and the old page listener is dropped.
        pagerAdapter.setOnItemClickListener(pageClickListener);
        mPager.clearOnPageChangeListeners();
        mPager.setAdapter(pagerAdapter);
        // The position is set before the listener is added, so this first jump does not reach
        // onPageSelected; showImages sets the title for it instead.
        mPager.setCurrentItem(position);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Logger.logDebug(new Object[]{"PhotoPreviewActivity", "position:" + position});
                // The adapter was built from the same list that imagePaths holds, so the page
                // index maps straight to a path.
                currentPath = imagePaths.get(position);
                String fileName = FileUtils.getFileNameWithoutExtension(currentPath);
                toolbar.setLeftText(fileName);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Repeats the initViews steps for new extras, re-reading fromType so that the notification
        // check follows the new intent.
        fromType = intent.getIntExtra(fromTypeExtra, 0);
        cancelCaptureNotification();

        ItemList items = (ItemList) intent.getSerializableExtra(imgPathExtra);
        int position = intent.getIntExtra(imgPositionExtra, 0);

        showImages(items.getItems(), position);
    }

    private void showImages(List<String> paths, int pos) {
        // A null or empty list returns early, so the pager keeps the images it already shows.
        if (paths == null || paths.size() == 0) {
            return;
        }
        imagePaths = paths;
        // pos must be a valid index into paths.
        currentPath = paths.get(pos);
        setupPager(paths, pos);
        String fileName = FileUtils.getFileNameWithoutExtension(currentPath);
        toolbar.setLeftText(fileName);
        // The listener reads currentPath at click time, so the info shown is for whichever page is
        // visible then.
        toolbar.setOnRightTextClickListener(new CommonToolbar.OnRightTextClickListener() {
            @Override
            public void onRightTextClick() {

                ImageInfoManager.ImageInfoManagerHolder.getInstance().showImageInfo(PhotoPreviewActivity.this,currentPath);

            }
        });

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The assignment inside the call stores the listener for later setupPager calls;
        // pagerAdapter must already exist, which showImages ensures.
        pagerAdapter.setOnItemClickListener(pageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toolbar visibility is the only state checked; the bottom bar is animated but its
                // visibility is never changed.
                boolean isVisible = toolbar.getVisibility() == View.VISIBLE;
                if (isVisible) {
                    // Hide
                    toolbar.setVisibility(View.GONE);
                    animateToolbar(View.GONE);
                    animateBottomBar(View.GONE);
                } else {
                    // Show
                    toolbar.setVisibility(View.VISIBLE);
                    animateToolbar(View.VISIBLE);
                    animateBottomBar(View.VISIBLE);
                }
            }
        });

        // post waits until after layout so that getY returns the bar's placed position.
        ll_bottom.post(new Runnable() {
            @Override
            public void run() {
                bottomY = ll_bottom.getY();
            }
        });
    }


    private void animateToolbar(int visibility) {
        boolean isVisible = visibility == View.VISIBLE;
        // Hiding slides the toolbar up by its own height; with a 56 px toolbar it goes to
        // translationY -56 and alpha 0, and showing returns it to 0 and 1 over 300 ms.
        float transY = isVisible ? 0 : -toolbar.getHeight();
        float alpha = isVisible ? 1 : 0;
        ViewCompat.animate(toolbar).alpha(alpha).translationY(transY).setDuration(300).start();
    }

    private void animateBottomBar(int visibility) {
        boolean isVisible = visibility == View.VISIBLE;
        // Mirrors animateToolbar, sliding the bar down by its height instead of up.
        float transY = isVisible ? 0 : ll_bottom.getHeight();
        float alpha = isVisible ? 1 : 0;
        ViewCompat.animate(ll_bottom).alpha(alpha).translationY(transY).setDuration(300).start();
    }

    @OnClick(R.id.ll_edit)
    public void onEdit(View v) {
        String saveFilePath = StoragePaths.newEditImagePath();
        // If either the new output path or currentPath is empty, the edit is dropped without a
        // message.
        if (TextUtils.isEmpty(saveFilePath) || TextUtils.isEmpty(currentPath)) {
            return;
        }
        Intent intent = new Intent(this, PhotoEditActivity.class);
        intent.putExtra("file_path", currentPath);
        intent.putExtra("extra_output", saveFilePath);
        // Request code 10 is matched again in onActivityResult.
        startActivityForResult(intent, 10);
        Analytics.trackPic("PicPreViewEditCli");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful edit counts; the whole list is then replaced by the edited file alone
        // at index 0, so the earlier images can no longer be swiped to.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            String newPath = data.getStringExtra("extra_output");
            List<String> paths = new ArrayList<String>();
            paths.add(newPath);
            showImages(paths, 0);
        }
    }

    @OnClick(R.id.ll_delete)
    void onDelete(View v){
        Analytics.trackPic("PicPreViewDelCli");
        new ConfirmDialogBuilder(this).setMessage(R.string.dialog_delete_msg).setNegativeText(R.string.dialog_delete_cancel)
                .setPositiveText(R.string.dialog_delete_sure).setListener(new ConfirmDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                // Deletes whichever path is on screen when the dialog is confirmed.
                FileUtils.deleteFile(currentPath);
                showMessage("删除成功");

                // A TYPE_DELETE page carrying the deleted path is posted before the preview closes.
                Models.Page page = new Models.Page(Models.Page.TYPE_DELETE);
                List<String> items = new ArrayList<>();
                items.add(currentPath);
                page.setItems(items);
                // Subscribers receive the page with its delete type and the single path.
                EventBus.getDefault().post(page);
                finish();
            }

            @Override
            public void onDismiss() {
            }
        }).build().show();
    }

    @Override
    protected int getLayoutId() {
        // Same layout as the class annotation names.
        return R.layout.activity_photo_preview;
    }

}
