/*
 * Lists the device's local videos in a three-column grid and returns the one the user taps to the
 * calling screen. A LocalVideoScanner delivers videos in batches to loadListener, which appends
 * them to the adapter and, on the first load or a change, recounts the items to switch between the
 * list and the empty view. A tap in the adapter reaches selectListener, which puts the item into
 * the result intent under "SelectVideoInfo" with RESULT_OK and closes the screen.
 */
package com.rendalia.screenrecorder.alivideo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.rendalia.base.base.BaseActivity;
import com.rendalia.base.scanner.LocalVideoScanner;
import com.rendalia.base.thumbnail.ThumbnailLoader;
import com.rendalia.base.widget.CommonEmptyView;
import com.rendalia.base.widget.CommonToolbar;
import com.rendalia.screenrecorder.alivideo.R;
import com.rendalia.screenrecorder.alivideo.adapter.VideoSelectAdapter;
import com.rendalia.screenrecorder.alivideo.decoration.DividerItemDecoration;

/**
 * <br> 选择本地视频文件，并将选中的视频返回给调用方
 */
@SuppressWarnings("all")
public class VideoSelectActivity extends BaseActivity {

    private CommonToolbar toolbar = null;
    private RecyclerView recyclerView = null;
    private CommonEmptyView emptyView;
    private VideoSelectAdapter adapter = null;
    private LocalVideoScanner videoLoader = null;

    /**
     * -1 means no count yet; updateListVisibility treats that, like 0, as an empty list.
     */
    private int itemCount = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_select;
    }

    @Override
    protected void initViews() {
        // Views must be bound first, because initToolbar goes on to configure the empty view.
        bindViews();
        initToolbar();
    }

    private void bindViews() {
        toolbar = findViewById(R.id.toolbar_video_select);
        recyclerView = findViewById(R.id.video_select_list);
        emptyView = findViewById(R.id.empty_view);
    }

    private void initToolbar() {
        toolbar.setLeftText(getString(R.string.aliyun_svideo_editor_merge));
        initEmptyView();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The adapter must exist before the scan starts, since loadListener writes into it on
        // every callback.
        initRecyclerView();

        videoLoader = new LocalVideoScanner();
        videoLoader.queryVideos(context, 0, loadListener);
    }

    //---------------------------------本地视频加载回调--------------------------------------------

    private LocalVideoScanner.UpdateListener loadListener = (videoList, scanFinished, initialLoad, changed) -> {
        // Each batch is appended, so the adapter keeps all videos delivered so far.
        adapter.addData(videoList);

        // Visibility is recomputed only on the first load or a change; other batches just add
        // data.
        if (initialLoad || changed) {
            itemCount = adapter.getItemCount();
            updateListVisibility();
        }
    };



    //---------------------------------本地视频列表--------------------------------------------

    private void initRecyclerView() {
        ThumbnailLoader thumbnailLoader = new ThumbnailLoader(context);

        // selectListener is a field set when the object is built, so it is already non-null when
        // handed to the adapter here.
        adapter = new VideoSelectAdapter(context, thumbnailLoader, selectListener);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        final DividerItemDecoration decoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL, R.drawable.video_select_divider);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    private void initEmptyView() {
        emptyView.setEmptyDesc(R.string.video_list_empty_tips);
        emptyView.setEmptyIcon(R.drawable.empty_video_icon);
    }

    private void updateListVisibility() {
        // Any count of 0 or less shows the empty view and hides the grid; a positive count does
        // the reverse.
        if (itemCount > 0) {
            hideEmpty();
            showList();
        } else {
            showEmpty();
            hideList();
        }
    }

    private void hideList() {
        recyclerView.setVisibility(View.GONE);
    }

    private void showList() {
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void showEmpty() {
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmpty() {
        emptyView.setVisibility(View.GONE);
    }

    private VideoSelectAdapter.ItemSelectListener selectListener = (index, item) -> {
        // A null item is ignored, so the screen stays open without a result.
        if (item != null) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The caller reads the chosen video back from the result extras under this key.
            bundle.putSerializable("SelectVideoInfo", item);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

}
