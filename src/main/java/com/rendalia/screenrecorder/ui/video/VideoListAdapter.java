/*
 * Supplies a RecyclerView list of recorded videos from a MediaItem list that it shares with its
 * caller and changes in place. Each row binds in one of two modes. In normal mode, taps open the
 * preview, the editor, or a rename/delete popup. In select mode, taps toggle a checked flag, and
 * selectedCount tracks how many are set. Mode and selection changes are reported through a single
 * SelectionListener. Rename, single delete and bulk delete run on an RxJava io thread and report
 * back on the main thread. Deletes post each removed path on the event bus instead of removing
 * rows here, and onItemRemoved lets the caller report a row that is gone.
 */
package com.rendalia.screenrecorder.ui.video;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.aliyun.svideo.sdk.external.struct.common.VideoDisplayMode;
import com.aliyun.svideo.sdk.external.struct.common.VideoQuality;
import com.aliyun.svideo.sdk.external.struct.encoder.VideoCodecs;
import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.eventbus.EventBusHelper;
import com.rendalia.base.eventbus.model.EventMessage;
import com.rendalia.base.extras.VideoExtras;
import com.rendalia.base.model.MediaItem;
import com.rendalia.base.thumbnail.ThumbnailLoader;
import com.rendalia.base.util.ActivityLauncher;
import com.rendalia.base.util.FileUtils;
import com.rendalia.base.util.Logger;
import com.rendalia.base.image.ImageLoader;
import com.rendalia.base.widget.ConfirmDialog;
import com.rendalia.base.widget.LoadingDialog;
import com.rendalia.base.widget.RoundCornerImageView;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.alivideo.model.MediaInfo;
import com.rendalia.screenrecorder.alivideo.model.VideoParam;
import com.rendalia.screenrecorder.alivideo.util.MediaInfoUtils;
import com.rendalia.screenrecorder.alivideo.ui.AliYunEditorActivity;
import com.rendalia.screenrecorder.alivideo.ui.VideoPreviewActivity;
import com.rendalia.screenrecorder.dialog.VideoRenameDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter {

    private String tag = "VideoListAdapter";
    private Context context = null;
    /**
     * This is the caller's own list, not a copy, so prependItems and appendItems write into it and
     * setItems replaces it.
     */
    private List<MediaItem> items = null;
    private ThumbnailLoader thumbnailLoader = null;
    /**
     * 0 means normal mode and 1 means select mode. After construction it changes only in
     * toggleSelectMode, and listeners receive the raw value.
     */
    private int mode = 0;
    private SelectionListener listener = null;
    /**
     * Kept by hand: each toggle adds or subtracts one, and each long press adds one. selectAll
     * sets it to the list size and clearSelection sets it to 0, so it stays correct only if every
     * checked-flag change goes through one of these paths.
     */
    private int selectedCount = 0;
    private RecyclerView recyclerView = null;
    /**
     * Counts the files removed by the current bulk delete. doDeleteItems writes it on the io
     * thread, and publishDeleteEvent reads it on the main thread.
     */
    private int deletedCount = 0;
    /**
     * Shown while a bulk delete runs and dismissed when it ends, whether it succeeds or fails.
     */
    private LoadingDialog loadingDialog = null;

    /**
     * The adapter starts in normal mode. It keeps the RecyclerView so it can scroll it and read
     * its layout manager.
     */
    public VideoListAdapter(Context context, RecyclerView recyclerView, List<MediaItem> items, ThumbnailLoader thumbnailLoader) {
        this.context = context;
        this.loadingDialog = new LoadingDialog(context);
        this.recyclerView = recyclerView;
        this.items = items;
        this.thumbnailLoader = thumbnailLoader;
        mode = 0;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Null or empty input does nothing. The 300 ms delay gives the smooth scroll time to move the
     * viewport before the rows around it are rebound.
     */
    public void prependItems(List<MediaItem> mediaItems) {
        if (mediaItems != null && mediaItems.size() > 0) {
            items.addAll(0, mediaItems);
            notifyItemRangeInserted(0, mediaItems.size());
            // 滚动到最新一条
            recyclerView.smoothScrollToPosition(0);
            // 延时刷新可见item
            recyclerView.postDelayed(() -> VideoListAdapter.this.refreshVisibleItems(), 300);
        }
    }

    /**
     * start is the old size, so the inserted range covers exactly the new tail. Null or empty
     * input does nothing.
     */
    public void appendItems(List<MediaItem> mediaItems) {
        if (mediaItems != null && mediaItems.size() > 0) {
            int start = items.size();
            int count = mediaItems.size();
            items.addAll(mediaItems);
            notifyItemRangeInserted(start, count);
        }
    }

    /**
     * Replaces the list reference and rebinds every row. mode is left unchanged.
     */
    public void setItems(List<MediaItem> mediaItems) {
        this.items = mediaItems;
        notifyDataSetChanged();
    }

    /**
     * The row is inflated without being attached, because RecyclerView adds it to parent itself.
     */
    public VideoItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new VideoItemViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.cell_item_video, parent, false), getItemViewType(viewType));
    }

    public void bindItemAt(VideoItemViewHolder holder, int position) {
        MediaItem item = items.get(position);
        bindItem(holder, item, position);
    }

    /**
     * Runs on every bind, including for recycled holders, so every listener is set again here to
     * capture this item and position. The mode at bind time decides which controls are shown and
     * which listeners are set.
     */
    private void bindItem(final VideoItemViewHolder holder, final MediaItem item, final int position) {
        holder.item = item;
        // If a thumbnail path is already known, it is loaded directly. Otherwise the thumbnail
        // loader creates one, and updateCover stores the path it reports, so later binds take the
        // first branch.
        if (!TextUtils.isEmpty(item.thumbPath)) {
            ImageLoader.load(context, item.thumbPath, holder.videoCover);
        } else {
            thumbnailLoader.loadThumbnail(1, item.videoId, item.videoId,
                    (key, bitmap, thumbPath) -> updateCover(item, holder, key, bitmap, thumbPath));
        }
        holder.videoFileName.setText(item.title);
        holder.videoFileSize.setText(item.sizeText);
        holder.itemVideoTimeCount.setText(item.durationText);

        // In select mode only the checkbox is shown, and tapping either the checkbox or anywhere
        // on the row toggles the same item.
        if (isSelectMode()) {
            holder.itemIvSelect.setVisibility(View.VISIBLE);
            holder.itemIvMore.setVisibility(View.GONE);
            holder.itemIvEdit.setVisibility(View.GONE);
            // The checkbox is reset from the model because a recycled holder may still show the
            // previous item's state.
            holder.itemIvSelect.setChecked(item.checked);

            holder.itemIvSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleItemSelection(holder, item);
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleItemSelection(holder, item);
                }
            });
        } else {
            holder.itemIvSelect.setVisibility(View.GONE);
            holder.itemIvMore.setVisibility(View.VISIBLE);
            holder.itemIvEdit.setVisibility(View.VISIBLE);
            holder.itemIvEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // 视频合成参数配置
                    Bundle bundle = new Bundle();
                    final VideoParam videoParam = new VideoParam.Builder()
                            .setDisplayMode(VideoDisplayMode.FILL)            // 画面显示模式
                            .setFrameRate(25)                                 // 帧率
                            .setBitrate(10)                                   // 比特率
                            .setVideoQuality(VideoQuality.HD)                 // 画质
                            .setVideoCodec(VideoCodecs.H264_HARDWARE)         // 编码器
                            .build();

                    // The editor gets one media entry of type 1, inside video_param and again
                    // as key_media_info.
                    List<MediaInfo> mediaInfos = new ArrayList<MediaInfo>();
                    MediaInfo mediaInfo = new MediaInfo();
                    MediaInfoUtils.fillMediaInfo(item, mediaInfo);
                    mediaInfo.type = 1;
                    mediaInfos.add(mediaInfo);
                    videoParam.addMediaInfo(mediaInfo);
                    bundle.putSerializable("video_param", videoParam.getParam());
                    // This cast holds because mediaInfos was created as an ArrayList.
                    bundle.putParcelableArrayList("key_media_info", (ArrayList<? extends Parcelable>) mediaInfos);
                    ActivityLauncher.start(context, AliYunEditorActivity.class, bundle);

                    // 统计
                    Analytics.trackHome("HomeVideoListEditCli");
                }
            });
            holder.itemIvMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.trackHome("HomeVideoListMoreCli");
                    // position is the value captured when this row was bound, and it is passed on
                    // to rename and delete.
                    showItemPopupMenu(item, holder.itemIvMore, position);
                }
            });
            holder.itemView.setLongClickable(true);
            // A plain tap opens the preview screen, passing only the file path.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString(VideoExtras.VIDEO_PATH_KEY, item.path);
                    ActivityLauncher.start(context, VideoPreviewActivity.class, bundle);
                    // 统计
                    Analytics.trackHome("HomeVideoListItemCli");
                }
            });

            // A long press enters select mode with the pressed item already checked.
            // toggleSelectMode(false) flips mode 0 to 1 without refreshing, so the refresh below runs
            // only after the item is checked and the count raised.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    toggleSelectMode(false);
                    item.checked = true;
                    selectedCount++;
                    if (null != listener) {
                        listener.onModeChanged(mode);
                        listener.onSelectionChanged(selectedCount, isAllSelected());
                    }
                    // 长按后刷新可见item
                    refreshVisibleItems();
                    // 统计
                    Analytics.trackHome("HomeVideoListItemLongCli");
                    return true;
                }
            });
        }
    }

    /**
     * By the time the thumbnail arrives, the holder may have been rebound to another item. The
     * check against the item the holder shows now keeps a late bitmap off the wrong row.
     */
    private static void updateCover(MediaItem item, VideoItemViewHolder holder, int key, Bitmap bitmap, String value) {
        if (holder.item == item && key == ThumbnailLoader.makeKey(item.type, item.videoId)) {
            holder.videoCover.setImageBitmap(bitmap);
            item.thumbPath = value;
        }
    }

    private void copyToEditModel(MediaItem mediaItem, MediaInfo mediaInfo) {
        mediaInfo.modifiedTime = mediaItem.modifiedTime;
        mediaInfo.dateAdded = mediaItem.dateAdded;
        mediaInfo.duration = (int) mediaItem.duration;
        mediaInfo.path = mediaItem.path;
        mediaInfo.videoId = mediaItem.videoId;
        mediaInfo.selected = mediaItem.selected;
        mediaInfo.mimeType = mediaItem.mimeType;
        mediaInfo.thumbPath = mediaItem.thumbPath;
        mediaInfo.title = mediaItem.title;
    }

    /**
     * If the checkbox itself was tapped, it has already toggled its own state, and setChecked then
     * sets it to the new model value, so the two agree. The count changes by exactly one in each
     * direction.
     */
    private void toggleItemSelection(final VideoItemViewHolder holder, final MediaItem item) {
        item.checked = !item.checked;
        holder.itemIvSelect.setChecked(item.checked);
        if (item.checked) {
            selectedCount += 1;
        } else {
            selectedCount -= 1;
        }
        if (null != listener) {
            listener.onSelectionChanged(selectedCount, isAllSelected());
        }
    }

    /**
     * Rebinds a window running from five rows above the first visible row to up to five rows below
     * the last, clipped to the list. Example: visible rows 12 to 20 in a list of 23 give firstItem
     * 7 and count 14. The loop rejects 5, 4 and 3 because 25, 24 and 23 exceed index 22, then adds
     * 2, so rows 7 to 22 are rebound.
     */
    private void refreshVisibleItems() {
        // The RecyclerView must use a LinearLayoutManager, or this cast fails. If there is no
        // manager, the refresh is skipped.
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (manager != null) {
            int firstItem = manager.findFirstVisibleItemPosition() - 5;
            int lastItem = manager.findLastVisibleItemPosition();
            firstItem = firstItem < 0 ? 0 : firstItem;
            int count = lastItem - firstItem + 1;
            // Adds the largest extra from 5 down to 1 that still ends inside the list. If the last
            // visible row is the last item, nothing is added. When nothing is visible, both
            // positions are -1, which gives a range of 0 items starting at 0.
            for (int i = 5; i >= 1; i--) {
                if (lastItem + i <= items.size() - 1) {
                    count += i;
                    break;
                }
            }
            notifyItemRangeChanged(firstItem, count);
        }
    }

    /**
     * This only toggles, so it leaves select mode, clearing every check, only when select mode is
     * on. Called from normal mode, it would enter select mode and refresh.
     */
    public void resetSelectMode() {
        toggleSelectMode(true);
    }

    /**
     * Leaving select mode clears every item's check and resets the count, while entering it checks
     * nothing. Callers that pass false refresh or notify the list themselves.
     */
    public void toggleSelectMode(boolean refresh) {
        if (isSelectMode()) {
            mode = 0;
            clearSelection();
        } else {
            mode = 1;
        }
        if (refresh) {
            refreshVisibleItems();
        }
    }

    /**
     * If everything is checked, all checks are cleared; otherwise everything is checked. Every row
     * is rebound because any checkbox may have changed.
     */
    public void toggleSelectAll() {
        if (isAllSelected()) {
            clearSelection();
        } else {
            selectAll();
        }
        notifyDataSetChanged();
    }

    /**
     * With exactly one selection, the first checked item is deleted with onSelect true, so select
     * mode ends afterwards. With more, deleteItems walks the whole list and deletes only the
     * checked items. The error log is reached only when the count is 1 but no item has its flag
     * set.
     */
    public void deleteSelected() {
        if (0 == selectedCount) {
            ActivityLauncher.showToast(context, R.string.video_delete_unselect_tips, Toast.LENGTH_SHORT);
        } else if (1 == selectedCount) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).checked) {
                    deleteItem(items.get(i), i, true);
                    return;
                }
            }
            Logger.logError(tag + ", onBottomDelete, Something unexpected happen.");
        } else {
            deleteItems(items);
        }
    }

    /**
     * Compares the count, not the flags. An empty list with a count of 0 reports true, so
     * toggleSelectAll then takes the clearing branch.
     */
    public boolean isAllSelected() {
        return selectedCount == items.size();
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    private void clearSelection() {
        for (MediaItem item : items) {
            item.checked = false;
        }
        selectedCount = 0;
    }

    private void selectAll() {
        for (MediaItem mediaItem : items) {
            mediaItem.checked = true;
        }
        selectedCount = items.size();
    }

    public boolean isSelectMode() {
        return 1 == mode;
    }

    /**
     * The themed wrapper styles the popup and is also passed to the click handler, so the delete
     * dialog is built with the same theme. Icons are forced on before the menu is shown.
     */
    private void showItemPopupMenu(final MediaItem item, View anchor, final int position) {
        Context wrapperContext = new ContextThemeWrapper(context, R.style.videoItemPopMenuStyle);
        PopupMenu popupMenu = new PopupMenu(wrapperContext, anchor, Gravity.BOTTOM | Gravity.END);
        popupMenu.inflate(R.menu.main_video_item_popup_menu);
        popupMenu.setOnMenuItemClickListener(menuItem -> VideoListAdapter.this.onPopupItemClick(wrapperContext, item, position, menuItem));
        forceShowMenuIcons(popupMenu);
        popupMenu.show();
    }

    /**
     * Handles delete and rename. Any other id falls through, and the click is still reported as
     * handled by returning true. Delete asks for confirmation, then deletes without changing
     * select mode. Rename needs this.context to be an AppCompatActivity, because the dialog is
     * shown through that activity's fragment manager.
     */
    private boolean onPopupItemClick(Context context, final MediaItem item, final int position, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.main_video_item_delete:
                ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(context)
                        .setMessage(R.string.dialog_delete_video_msg)
                        .setNegativeText(R.string.dialog_delete_cancel)
                        .setPositiveText(R.string.dialog_delete_sure)
                        .setListener(new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onConfirm() {
                                deleteItem(item, position, false);
                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onDismiss() {

                            }
                        });
                ConfirmDialog dialog = builder.build();
                dialog.show();
                break;
            case R.id.main_video_item_rename:
                final VideoRenameDialog renameDialog = new VideoRenameDialog();
                renameDialog.setName(item.title);
                renameDialog.setRenameListener(new VideoRenameDialog.RenameListener() {
                    @Override
                    public void onRename(String newName) {
                        renameItem(item, position, newName);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                renameDialog.show(((AppCompatActivity) this.context).getSupportFragmentManager(), "RenameDialog");
        }
        return true;
    }

    /**
     * The row at the bound position is rebound only after doRename has updated the item's title
     * and path. Either result is reported with a toast on the main thread.
     */
    private void renameItem(final MediaItem item, final int position, final String newName) {
        Observable.<Boolean>create(emitter -> doRename(item, newName, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable subscription) {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        ActivityLauncher.showToast(context, R.string.video_rename_failure, Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onComplete() {
                        notifyItemChanged(position);
                        ActivityLauncher.showToast(context, R.string.video_rename_success, Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * Builds the new path by cutting the title and extension off the end of the old path, so it
     * relies on the file name being exactly the title plus the extension. Example: for
     * /sdcard/Movies/clip.mp4 with title clip and new name trip, fileType is .mp4, the prefix
     * keeps the first 23 - 4 - 4 = 15 characters (/sdcard/Movies/), and the result is
     * /sdcard/Movies/trip.mp4. A path with no dot makes substring throw, which Observable.create
     * turns into onError.
     */
    private void doRename(MediaItem item, String newName, ObservableEmitter<Boolean> emitter) {
        File oldFileObj = new File(item.path);
        String oldPath = item.path;
        String title = item.title;
        String fileType = oldPath.substring(oldPath.lastIndexOf("."), oldPath.length());
        // 重新来组装完整的名字
        String newFilePath = oldPath.substring(0, oldPath.length() - title.length() - fileType.length()) + newName + fileType;
        File newFileObj = new File(newFilePath);
        // Another video of the new name is never overwritten. Shared storage ignores case, so a
        // name that differs from the old one only in case names the video itself.
        if ((newFilePath.equalsIgnoreCase(oldPath) || !newFileObj.exists()) && oldFileObj.renameTo(newFileObj)) {
            // Both paths are scanned so the media store sees the old file gone and the new one
            // present. The model changes only after the rename has succeeded.
            MediaScannerConnection.scanFile(context, new String[]{oldPath, newFilePath}, null, (path, uri) -> onRenameScanned(path, uri));
            item.title = newName;
            item.path = newFilePath;
            emitter.onComplete();
        } else {
            // 重命名失败
            emitter.onError(null);
        }
    }

    private static void onRenameScanned(String path, Uri uri) {
        Logger.logDebug("rename success");
    }

    /**
     * Deletes one video and its thumbnail on the io thread. On completion, the path is posted on
     * the event bus with stage 0, and the list itself is not changed here. onSelect is true only
     * when the delete came from select mode; in that case select mode ends whether the delete
     * succeeds or fails, and the listener receives the new mode.
     */
    private void deleteItem(final MediaItem item, final int index, boolean onSelect) {
        Log.e(tag, "deleteFile, thread = " + Thread.currentThread());
        Observable.<Boolean>create(emitter -> doDeleteFile(item, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable subscription) {
                        Log.e(tag, "deleteFile, onSubscribe thread = " + Thread.currentThread());
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (onSelect) {
                            resetSelectMode();
                            if (null != listener) {
                                listener.onModeChanged(mode);
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        publishDeleteEvent(item.path, 0);
                        if (onSelect) {
                            resetSelectMode();
                            if (null != listener) {
                                listener.onModeChanged(mode);
                            }
                        }
                    }
                });
    }

    /**
     * The results of both deleteFile calls are emitted, but the observer ignores them, so
     * completion is reached even if a file was not removed.
     */
    private void doDeleteFile(MediaItem item, ObservableEmitter<Boolean> emitter) {
        emitter.onNext(FileUtils.deleteFile(item.path));
        emitter.onNext(FileUtils.deleteFile(item.thumbPath));
        MediaScannerConnection.scanFile(context,
                new String[]{item.path}, null, (path, uri) -> onUpdateScanned(path, uri));
        emitter.onComplete();
    }

    private static void onUpdateScanned(String path, Uri uri) {
        Logger.logDebug( "update success");
    }

    /**
     * Lets the caller report a row it has removed from the list. The refresh afterwards rebinds
     * nearby rows, whose captured positions have shifted.
     */
    public void onItemRemoved(int position) {
        notifyItemRemoved(position);
        refreshVisibleItems();
    }

    /**
     * The path goes in the message tag, stage in its code, and the current deletedCount in
     * retryCount.
     */
    private void publishDeleteEvent(String itemPath, int stage) {
        EventMessage message = new EventMessage();
        message.tag = itemPath;
        message.code = stage;
        message.retryCount = deletedCount;
        EventBusHelper.getInstance().post(message);
    }

    /**
     * Bulk delete: the loading dialog opens on subscribe, and one delete event is published for
     * each removed path as it arrives. On completion, toggleSelectMode leaves select mode and
     * clears all checks, every row is rebound, and the listener receives the new mode. On error,
     * the dialog is only dismissed.
     */
    private void deleteItems(final List<MediaItem> items) {
        Log.e(tag, "deleteFile, thread = " + Thread.currentThread());
        Observable.<String>create(emitter -> doDeleteItems(items, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable subscription) {
                        Log.e(tag, "deleteFile, onSubscribe thread = " + Thread.currentThread());
                        loadingDialog.show();
                    }

                    @Override
                    public void onNext(String itemPath) {
                        publishDeleteEvent(itemPath, 0);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        deletedCount = 0;
                        loadingDialog.dismiss();
                        toggleSelectMode(false);
                        notifyDataSetChanged();
                        if (null != listener) {
                            listener.onModeChanged(mode);
                        }
                    }
                });
    }

    /**
     * Walks the whole list and deletes only items that are non-null and checked, emitting each
     * path after its files have been removed. The paths are collected so that all of them are sent
     * to the media store in one scan, which is skipped if nothing was deleted.
     */
    private void doDeleteItems(List<MediaItem> items, ObservableEmitter<String> emitter) {
        deletedCount = 0;
        List<String> pathArray = new ArrayList<>();
        for (MediaItem mediaItem : items) {
            if (null != mediaItem && mediaItem.checked) {
                FileUtils.deleteFile(mediaItem.thumbPath);
                FileUtils.deleteFile(mediaItem.path);
                deletedCount += 1;
                pathArray.add(mediaItem.path);
                emitter.onNext(mediaItem.path);
            }
        }
        if (pathArray.size() != 0) {
            MediaScannerConnection.scanFile(context, pathArray.toArray(new String[0]), null, (path, uri) -> onDeleteScanned(path, uri));
        }
        emitter.onComplete();
    }

    private static void onDeleteScanned(String path, Uri uri) {
        Logger.logDebug("update success");
    }

    /**
     * PopupMenu does not show item icons by default. This reaches its private mPopup helper and
     * calls setForceShowIcon(true). If the field or method is not found, the stack trace is
     * printed and the menu is shown anyway.
     */
    private void forceShowMenuIcons(PopupMenu popupMenu) {
        try {
            Field fMenuHelper = popupMenu.getClass().getDeclaredField("mPopup");
            fMenuHelper.setAccessible(true);
            Object menuHelper = fMenuHelper.get(popupMenu);
            Method setForce = menuHelper.getClass().getDeclaredMethod("setForceShowIcon", boolean.class);
            setForce.invoke(menuHelper, true);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * Every holder this adapter creates is a VideoItemViewHolder, so this cast holds.
     */
    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemAt(((VideoItemViewHolder) holder), position);
    }

    @Override public int getItemCount() {
        return items.size();
    }

    class VideoItemViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.video_cover) RoundCornerImageView videoCover;
        @BindView(R.id.item_video_time_count) TextView itemVideoTimeCount;
        @BindView(R.id.video_file_name) TextView videoFileName;
        @BindView(R.id.video_file_size) TextView videoFileSize;
        @BindView(R.id.item_iv_select) CheckBox itemIvSelect;
        @BindView(R.id.item_iv_more) ImageView itemIvMore;
        @BindView(R.id.item_iv_edit) ImageView itemIvEdit;
        /** The item bound last, which a thumbnail arriving late must belong to. */
        MediaItem item;

        public VideoItemViewHolder(View itemView, int type) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * mode is 0 for normal rows and 1 for select mode.
     */
    public interface ModeChangeListener {
        void onModeChanged(int mode);
    }

    public interface SelectionChangeListener {
        void onSelectionChanged(int selectedCount, boolean isAllSelected);
    }

    /**
     * This is the single listener type that setListener accepts. Every call to either callback in
     * this adapter happens on the main thread.
     */
    public interface SelectionListener extends SelectionChangeListener, ModeChangeListener {
    }
}
