/*
 * Shows saved images in a grid with a popup filter (all, original, edited), item counts in the
 * menu titles and a select mode for batch actions. initData registers for EventBus page events,
 * fetches the counts and loads the full list. Each loadImages call records the active filterType,
 * then replaces the adapter contents when the result arrives and clears any selection. Page events
 * delete or add images in place, or end select mode, then refresh the counts and the empty and
 * float-button views. A host gets edit-mode, selection and screenshot callbacks through
 * ImageActionListener.
 */
package com.rendalia.screenrecorder.ui;

import android.Manifest;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.annotation.ActivityFragmentInitParams;
import com.rendalia.base.base.BaseFragment;
import com.rendalia.base.base.permission.PermissionDialogHelper;
import com.rendalia.base.base.permission.PermissionManager;
import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.callback.Callback;
import com.rendalia.base.model.Models;
import com.rendalia.base.util.DensityUtil;
import com.rendalia.base.util.NotificationUtils;
import com.rendalia.base.widget.CommonToolbar;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.adapter.PhotoListAdapter;
import com.rendalia.screenrecorder.capture.ScreenCapture;
import com.rendalia.screenrecorder.floatball.ImageInfoManager;
import com.rendalia.screenrecorder.floatball.ScreenRecordManager;
import com.rendalia.screenrecorder.model.ImageItem;
import com.rendalia.screenrecorder.widget.GridDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@ActivityFragmentInitParams(layoutId = R.layout.fragment_main_image)
public class MainImageFragment extends BaseFragment {


    @BindView(R.id.rv_images)
    RecyclerView recyclerViewImages;
    @BindView(R.id.toolbar)
    CommonToolbar toolbar;
    @BindView(R.id.ll_edit_bar)
    LinearLayout ll_edit_bar;
    @BindView(R.id.rl_float_image)
    RelativeLayout rl_float_image;
    @BindView(R.id.ll_empty)
    LinearLayout ll_empty;
    /**
     * Created in initRecyclerView; every refresh path reads it directly, so it must exist before
     * the first load result or page event arrives.
     */
    private PhotoListAdapter adapter;
    private List<ImageItem> images;
    /**
     * Shared by the adapter and the GridLayoutManager so that item sizing matches the number of
     * grid columns.
     */
    private int spanCount = 3;
    /**
     * Mirrors the adapter's select mode, set in onSelectModeChanged; refreshEmptyState reads it to
     * keep the float button hidden while the edit bar is shown.
     */
    private boolean editMode = false;
    private ImageActionListener listener;
    /**
     * Created on the first showFilterMenu and reused afterwards; updateFilterTitles dereferences
     * it, so it may run only once the menu exists.
     */
    private PopupMenu popupMenu;
    /**
     * Menu position of the highlighted item, 0..2, which is one less than the matching filterType
     * value.
     */
    private int currentFilter = 0;
    /**
     * Active load filter, 1..3; it is 0 until initData loads 1, and it decides both
     * repeat-selection skips and whether added images belong in the list.
     */
    private int filterType;
    /**
     * Counts in the order all, original, edited, filled asynchronously by loadImageCounts; null
     * until the first result or error.
     */
    private Integer[] imageCounts;

    @Override
    protected void initViews(View view) {

        initRecyclerView();

        toolbar.setOnRightTextClickListener(new CommonToolbar.OnRightTextClickListener() {
            @Override
            public void onRightTextClick() {
                showFilterMenu(toolbar.getRightView());
            }
        });

        // Both stay hidden until the first load result lets refreshEmptyState choose which one to
        // show.
        ll_empty.setVisibility(View.GONE);
        rl_float_image.setVisibility(View.GONE);

    }

    private void showFilterMenu(View anchorView) {
        // A wrapper is built on every call but only takes effect when the popup is first created.
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.videoItemPopMenuStyle);
        if (popupMenu == null) {
            popupMenu = new PopupMenu(contextWrapper, anchorView, Gravity.BOTTOM | Gravity.END);
            popupMenu.inflate(R.menu.main_image_filter_menu);
            popupMenu.setOnMenuItemClickListener(item -> {
                return handleFilterItem(item);
            });
        }

        // Runs on every show so that counts fetched since the last show appear in the titles.
        updateFilterTitles(currentFilter);

        popupMenu.show();
    }

    // Filter types: 1 = all, 2 = original, 3 = edited
    private boolean handleFilterItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_all:
                if (filterType == 1) {
                    return true;
                }
                updateFilterTitles(0);
                loadImages(1);
                break;
            case R.id.menu_edited:
                if (filterType == 3) {
                    return true;
                }
                updateFilterTitles(2);
                loadImages(3);
                break;
            case R.id.menu_original:
                if (filterType == 2) {
                    return true;
                }

                updateFilterTitles(1);
                loadImages(2);
                break;
        }

        return true;
    }

    /**
     * Formats each title with its count and gives the item at filterPos the accent color, the
     * others black; it assumes the menu holds all, original and edited at positions 0..2. Example:
     * counts {10, 6, 4} with filterPos 2 accent the edited title, built with 4. A filterPos
     * outside 0..2 updates currentFilter but leaves the titles as they were.
     */
    private void updateFilterTitles(int filterPos) {
        CharSequence editedTitle = null;
        CharSequence originalTitle = null;
        CharSequence allTitle = null;
        this.currentFilter = filterPos;
        // Until the first count arrives the titles show zero counts, as after a failed count.
        Integer[] counts = imageCounts != null && imageCounts.length == 3 ? imageCounts : new Integer[]{0, 0, 0};
        allTitle = String.format(getResources().getString(R.string.menu_all_images), counts[0]);
        originalTitle = String.format(getResources().getString(R.string.menu_original_images), counts[1]);
        editedTitle = String.format(getResources().getString(R.string.menu_edited_images), counts[2]);

        if (filterPos == 0) {
            popupMenu.getMenu().getItem(0).setTitle(tintText(allTitle, getResources().getColor(R.color.baseSecondColorAccent)));
            popupMenu.getMenu().getItem(1).setTitle(tintText(originalTitle, getResources().getColor(R.color.black)));
            popupMenu.getMenu().getItem(2).setTitle(tintText(editedTitle, getResources().getColor(R.color.black)));
        } else if (filterPos == 1) {
            popupMenu.getMenu().getItem(0).setTitle(tintText(allTitle, getResources().getColor(R.color.black)));
            popupMenu.getMenu().getItem(1).setTitle(tintText(originalTitle, getResources().getColor(R.color.baseSecondColorAccent)));
            popupMenu.getMenu().getItem(2).setTitle(tintText(editedTitle, getResources().getColor(R.color.black)));
        } else if (filterPos == 2) {
            popupMenu.getMenu().getItem(0).setTitle(tintText(allTitle, getResources().getColor(R.color.black)));
            popupMenu.getMenu().getItem(1).setTitle(tintText(originalTitle, getResources().getColor(R.color.black)));
            popupMenu.getMenu().getItem(2).setTitle(tintText(editedTitle, getResources().getColor(R.color.baseSecondColorAccent)));
        }
    }

    /**
     * A color of 0 adds no span, so the text keeps the menu's default color.
     */
    private SpannableStringBuilder tintText(CharSequence title, int color) {
        SpannableStringBuilder sb = new SpannableStringBuilder(title);

        if (color != 0) {
            ForegroundColorSpan fcs = new ForegroundColorSpan(color);
            sb.setSpan(fcs, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return sb;
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    protected void initData() {

        // Registered before any loading starts so that events posted during the first load are
        // delivered; onDestroy unregisters.
        EventBus.getDefault().register(this);

        loadImageCounts();

        // Filter 1 shows all images, which matches currentFilter's starting value of 0.
        loadImages(1);


    }

    /**
     * Only the array reference is replaced when the callback fires. A success while visibleToUser
     * logs the total, and onFragmentShow covers a later show. On error, zeros are stored so the
     * menu shows 0 rather than stale numbers.
     */
    private void loadImageCounts() {
        ImageInfoManager.ImageInfoManagerHolder.getInstance().countImages(new Callback<Integer[]>() {
            @Override
            public void onResult(Integer[] value) {
                imageCounts = value;
                if (visibleToUser) {
                    if (imageCounts[0] != null) {
                        Analytics.trackHomeEvent("HomePicListShow", imageCounts[0] + "");
                    }

                }
            }

            @Override
            public void onError(Object error) {
                imageCounts = new Integer[]{0, 0, 0};
            }
        }, StoragePaths.picturesDir, StoragePaths.captureDir, StoragePaths.editDir);
    }

    /**
     * The float button reappears unless select mode is active; its background tells apart its two
     * click behaviors in onFloatImageClick: selecting when images exist, screenshotting when the
     * list is empty.
     */
    private void refreshEmptyState() {
        if (!editMode) {
            rl_float_image.setVisibility(View.VISIBLE);
        }
        if (adapter.getImages() != null && adapter.getImages().size() > 0) {
            ll_empty.setVisibility(View.GONE);
            rl_float_image.setBackgroundResource(R.mipmap.ic_main_imge_float);

        } else {
            ll_empty.setVisibility(View.VISIBLE);
            rl_float_image.setBackgroundResource(R.mipmap.ic_main_image_screenshot);
        }
    }

    /**
     * filterType is stored before the request, so handleFilterItem and add events see the new
     * filter at once. On a result, select mode and selection are cleared before the adapter's list
     * is replaced in place and fully redrawn. On error only the loading indicator is hidden and
     * the current list stays.
     */
    private void loadImages(int filterType) {
        this.filterType = filterType;
        showLoading();
        ImageInfoManager.ImageInfoManagerHolder.getInstance().loadImages(filterType, new Callback<List<ImageItem>>() {
            @Override
            public void onResult(List<ImageItem> value) {
                hideLoading();
                images = value;
                adapter.setSelectMode(false);
                adapter.clearSelection();
                adapter.getImages().clear();
                adapter.getImages().addAll(value);
                adapter.notifyDataSetChanged();
                refreshEmptyState();
            }

            @Override
            public void onError(Object error) {
                hideLoading();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public boolean isEditMode() {
        return editMode;
    }

    private void initRecyclerView() {
        adapter = new PhotoListAdapter(getContext());
        adapter.setColumns(spanCount);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
        recyclerViewImages.setLayoutManager(gridLayoutManager);
        RecyclerView.ItemDecoration itemDecoration = createItemDecoration();
        recyclerViewImages.addItemDecoration(itemDecoration);
        recyclerViewImages.setAdapter(adapter);
        recyclerViewImages.setNestedScrollingEnabled(false);
        // Enter and exit of select mode swap the edit bar and the float button and notify the
        // host; editMode is updated first so isEditMode and refreshEmptyState agree with the
        // adapter.
        adapter.setListener(new PhotoListAdapter.Listener() {
            @Override
            public void onSelectModeChanged(boolean selectMode) {

                editMode = selectMode;
                if (selectMode) {
                    if (listener != null) {
                        listener.onEditModeEntered();
                    }
                    ll_edit_bar.setVisibility(View.VISIBLE);
                    rl_float_image.setVisibility(View.GONE);
                } else {
                    if (listener != null) {
                        listener.onEditModeExited();
                    }
                    ll_edit_bar.setVisibility(View.GONE);
                    rl_float_image.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onSelectionChanged(List<ImageItem> selection) {
                if (listener != null) {
                    listener.onSelectionChanged(selection);
                }

            }
        });
    }

    /**
     * Leaves select mode through the adapter, the same route TYPE_REFRESH events take.
     */
    @OnClick(R.id.tv_cancel)
    public void tvCancel() {
        adapter.setSelectMode(false);
    }

    /**
     * With images listed, the button enters select mode. With none, it starts a screenshot:
     * refused while recording, otherwise storage permission is requested and the host gets
     * onScreenshotRequested once it is granted. granted is read before the request, so the success
     * event is logged only when permission was not already held. Denial and the dialog being shown
     * do nothing.
     */
    @OnClick(R.id.rl_float_image)
    public void onFloatImageClick() {
        if (adapter.getImages() != null && adapter.getImages().size() > 0) {

            adapter.setSelectMode(true);
            Analytics.trackHome("HomePicListEditBtnCli");
        } else {

            if (ScreenRecordManager.getInstance().isRecording()) {
                showMessage(getString(R.string.recording_capture));
                return;
            }

            final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

            final boolean granted =
                    PermissionManager.getInstance().hasPermissions(context, permissions);


            Analytics.trackHome("HomePicListScreenshotBtnCli");
            PermissionDialogHelper.InstanceHolder.getInstance().requestSdCardPermissionWithRationale(getContext(), new PermissionManager.PermissionCallback() {
                @Override
                public void onGranted() {

                    if (listener != null) {
                        listener.onScreenshotRequested();
                    }


                    if (!granted)
                        Analytics.trackPermissionEvent("SdCardSuccess", "2");
                }

                @Override
                public void onDenied() {


                }

                @Override
                public void onDialogShown() {

                }
            });


        }


    }

    /**
     * Public for the host; writes the capture to a new path from StoragePaths.
     */
    public void captureScreenshot() {
        ScreenCapture.InstanceHolder.getInstance().captureScreenToFile(StoragePaths.newCaptureImagePath());
    }

    /**
     * Both gaps are 12dp converted to pixels for the activity's screen density.
     */
    private RecyclerView.ItemDecoration createItemDecoration() {
        GridDividerItemDecoration itemDecoration = new GridDividerItemDecoration(1);
        itemDecoration.setDefaultHeight(DensityUtil.dp2px(getActivity(), 12.0F));
        itemDecoration.setDefaultWidth(DensityUtil.dp2px(getActivity(), 12.0F));
        return itemDecoration;
    }

    public void setListener(ImageActionListener listener) {
        this.listener = listener;
    }

    /**
     * Subscribed on the main thread, so views and the adapter are touched directly; null events
     * are ignored, and refreshEmptyState runs after every non-null event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Models.Page event) {
        if (event != null) {

            // TYPE_DELETE means deletion. With paths, those images are removed and any notification
            // tagged with a path is cancelled. Without paths, the current selection is deleted.
            if (event.getType() == Models.Page.TYPE_DELETE) {

                // If a deletion empties the list, select mode ends so the edit bar does not stay
                // open over an empty grid.
                if (event.getItems() != null && event.getItems().size() > 0) {
                    adapter.removeImages(event.getItems());
                    if (adapter.getImages().size() == 0) {
                        adapter.setSelectMode(false);
                    }

                    for (String oriPath : event.getItems()) {
                        NotificationUtils.cancelNotificationByTag(oriPath);
                    }
                } else {
                    adapter.deleteSelected();

                    if (adapter.getImages().size() == 0) {
                        adapter.setSelectMode(false);
                    }
                }

                // Counts are fetched again because any deletion changes them; the list itself is
                // not reloaded.
                loadImageCounts();


            } else if (event.getType() == Models.Page.TYPE_ADD) {
                if (event.getItems() != null && event.getItems().size() > 0) {

                    // Only the first path is checked. A screenshot ("captrue") batch is skipped
                    // while the edited filter (3) is active, an edited or stitched one while the
                    // original filter (2) is.
                    if (event.getItems().get(0).contains("captrue") ? filterType != 3 : filterType != 2) {
                        // Paths that fail isValidImage are dropped; each remaining path becomes an
                        // ImageItem with only its path set.
                        List<ImageItem> newItems = new ArrayList<>();
                        for (String item : event.getItems()) {
                            if (ImageInfoManager.ImageInfoManagerHolder.getInstance().isValidImage(item)) {

                                ImageItem itemImage = new ImageItem();
                                itemImage.setPath(item);
                                newItems.add(itemImage);
                            }
                        }
                        adapter.addImages(newItems);
                    }

                }

                // Counts refresh even when the batch was skipped, since every filter's total can
                // change.
                loadImageCounts();
            } else if (event.getType() == Models.Page.TYPE_REFRESH) {

                // Only ends select mode; postExitEditModeEvent posts this type.
                adapter.setSelectMode(false);

            }
            refreshEmptyState();
        }
    }


    /**
     * Logs the total if counts have already arrived; otherwise the count callback logs it when it
     * arrives while visible.
     */
    @Override
    public void onFragmentShow() {
        super.onFragmentShow();
        visibleToUser = true;
        if (imageCounts != null && imageCounts.length == 3 && imageCounts[0] != null) {
            Analytics.trackHomeEvent("HomePicListShow", imageCounts[0] + "");
        }

    }

    @Override
    public void onFragmentHide() {
        super.onFragmentHide();
        visibleToUser = false;
    }

    /**
     * Set by show and hide; the count callback reads it to decide whether to log.
     */
    private boolean visibleToUser = false;

    /**
     * Static so code without a fragment reference can end select mode; every registered instance
     * on the default bus receives it.
     */
    public static void postExitEditModeEvent() {
        Models.Page event = new Models.Page(Models.Page.TYPE_REFRESH);
        EventBus.getDefault().post(event);
    }


    /**
     * Every call site checks listener for null, so until a host registers one these callbacks are
     * skipped.
     */
    public interface ImageActionListener {
        void onEditModeEntered();

        void onSelectionChanged(List<ImageItem> selection);

        void onEditModeExited();

        void onScreenshotRequested();
    }

}
