/*
 * Keeps the ordered list of clips chosen for merging, shows it as a horizontal thumbnail strip and
 * tracks which row is highlighted. The left and right buttons open VideoSelectActivity. The host
 * passes the result to onSelectResult, which builds a MediaInfo and gives it to insertVideo,
 * placing it at the front or the end according to the side remembered by selectVideo. The delete
 * button and undo both go through deleteVideo, which posts a MediaRemovedEvent and moves the
 * highlight. videoItems is the adapter's only data, so every change to it is followed by an
 * adapter notification.
 */
package com.rendalia.screenrecorder.alivideo.effects.merge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aliyun.common.utils.ToastUtil;
import com.rendalia.base.click.DebounceClickListener;
import com.rendalia.base.eventbus.EventBusHelper;
import com.rendalia.base.model.MediaItem;
import com.rendalia.base.util.ActivityLauncher;
import com.rendalia.base.util.Logger;
import com.rendalia.base.util.TimeUtils;
import com.rendalia.base.image.ImageLoader;
import com.rendalia.screenrecorder.alivideo.R;
import com.rendalia.screenrecorder.alivideo.effects.BaseChooserView;
import com.rendalia.screenrecorder.alivideo.effects.page.EditPage;
import com.rendalia.screenrecorder.alivideo.message.event.MediaRemovedEvent;
import com.rendalia.screenrecorder.alivideo.model.MediaInfo;
import com.rendalia.screenrecorder.alivideo.ui.VideoSelectActivity;
import com.rendalia.screenrecorder.alivideo.util.MediaInfoUtils;
import com.rendalia.screenrecorder.alivideo.view.AlivcEditView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VideoMergeView extends BaseChooserView {

    private String tag = "VideoMergeView";
    //选择的文件列表及信息
    private TextView nameText = null;
    private TextView durationText = null; //显示总时长

    private ImageView deleteButton = null;
    private ImageView leftSelectButton = null;
    private ImageView rightSelectButton = null;

    private RecyclerView videoList = null;
    private VideoListAdapter adapter = null;

    private List<MediaInfo> videoItems = new ArrayList<>();
    /**
     * Holds each inserted clip, newest first, since push() adds at the head. A clip deleted by
     * hand leaves it, so undo never reaches a clip that is gone or a position that has moved.
     */
    private LinkedList<MediaInfo> undoStack = new LinkedList<>();
    private AlivcEditView.PlaybackProgress playerListener = null; //播放控制接口
    /**
     * currentIndex is the highlighted row, -1 when none; previousIndex holds the highlight from
     * before the last insert or row click, and deleteVideo falls back to it.
     */
    private int currentIndex = -1;//当前选中的项
    private int previousIndex = -1;
    /**
     * Side chosen by the last selectVideo call, read later by insertVideo when the picker result
     * arrives.
     */
    private boolean insertAtFront = true;

    public VideoMergeView(Context context) {
        super(context);
    }

    public VideoMergeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoMergeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VideoMergeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void initView(Context context) {
        inflate(context, R.layout.aliyun_svideo_editor_video_merge_view, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViews();
        initRecyclerView();
        bindClickListeners();
    }

    /**
     * Also shows the total duration at once, and updateTotalDuration calls the listener without a
     * null check, so a non-null listener is expected here.
     */
    public void setPlayerListener(AlivcEditView.PlaybackProgress listener) {
        playerListener = listener;
        updateTotalDuration();
    }

    /**
     * Refuses once five clips are held. The context must be an Activity for the cast to succeed.
     * Storing the side after launching is enough because the result only comes back later through
     * onSelectResult.
     */
    private void selectVideo(boolean insertAtFront, int requestCode) {
        if (5 == videoItems.size()) { //最多只能选择5段视频
            ToastUtil.showToast(context, R.string.video_select_max_tips);
            return;
        }
        ActivityLauncher.startForResult((Activity) context, VideoSelectActivity.class, requestCode);
        this.insertAtFront = insertAtFront;
    }

    /**
     * deleteIndex must name an existing row, or videoItems.get throws. A type 1 row is refused
     * with a toast and nothing changes; otherwise the row leaves the list and listeners learn its
     * old position and the count left.
     */
    private void deleteVideo(int deleteIndex) {
        //检查是否合法
        if (1 ==videoItems.get(deleteIndex).type) { //原视频不能删除
            ToastUtil.showToast(context, R.string.video_select_delete_min_tips);
            return;
        }

        undoStack.remove(videoItems.remove(deleteIndex));
        adapter.notifyItemRemoved(deleteIndex);
        MediaRemovedEvent event = new MediaRemovedEvent();
        event.position = deleteIndex;
        event.remaining = videoItems.size();
        EventBusHelper.getInstance().post(event);
        //调整当前选中的item
        if (videoItems.size() > previousIndex) {
            // previousIndex is kept while it still names a row: with rows A, B, C and
            // previousIndex 1, deleting index 2 leaves two rows and highlights index 1, while
            // previousIndex 2 falls back to row 0. A previousIndex of -1 always passes, leaving no
            // row highlighted.
            currentIndex = previousIndex;
        } else {
            currentIndex = 0;
        }

        // Skipped when no row is highlighted; the row is redrawn so its highlight shows.
        if (-1 != currentIndex) {
            adapter.notifyItemChanged(currentIndex);
            setVideoFileInfo(videoItems.get(currentIndex));
        }

        // With one clip left the button is hidden until insertVideo shows it again.
        if (1 == videoItems.size()) {//隐藏删除按钮
            deleteButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A clip already in the list, by MediaInfo.equals, is skipped. Otherwise the clip is appended,
     * its name and duration are shown, and row 0 becomes highlighted.
     */
    public void addVideo(MediaInfo mediaInfo) {
        if (!videoItems.contains(mediaInfo)) {
            videoItems.add(mediaInfo);
            setVideoFileInfo(mediaInfo); //设置文件信息
            currentIndex = 0; //先添加的是原视频，默认选中
            Logger.logError(tag, "initWidget, this = "  + this + ", adapter = " + adapter);
            adapter.notifyItemInserted(0);
        }
    }

    /**
     * Does nothing for null info or an empty title. The clip duration is treated as milliseconds
     * and converted before formatting. It writes the same TextView as updateTotalDuration, so
     * whichever ran last is shown.
     */
    private void setVideoFileInfo(MediaInfo info) {
        if (null != info && !TextUtils.isEmpty(info.title)) {
            nameText.setText(info.title);
            durationText.setText(TimeUtils.formatDuration(TimeUtils.millisToMicros(info.duration)));
        }
    }

    /**
     * insertAtFront is true for the left button and puts the clip at index 0; false puts it at the
     * end. The clip is pushed so undo removes that exact row.
     */
    private void insertVideo(MediaInfo mediaInfo) {
        // The end of the list is the default, kept when insertAtFront is false.
        int insertIndex = videoItems.size();
        if (insertAtFront) {
            videoItems.add(0, mediaInfo);
            insertIndex = 0;
            pushUndo(mediaInfo);
        } else {
            videoItems.add(insertIndex, mediaInfo);
            pushUndo(mediaInfo);
        }

        deleteButton.setVisibility(View.VISIBLE);
        // The old highlight is kept so a later delete can return to it, and its row is redrawn
        // before the new row is announced.
        previousIndex = currentIndex;
        currentIndex = insertIndex;
        if (-1 != previousIndex) {
            adapter.notifyItemChanged(previousIndex);
        }
        adapter.notifyItemInserted(insertIndex);
        setVideoFileInfo(mediaInfo);
    }

    /**
     * Does nothing before findViews has set durationText; the player listener's value goes to
     * formatDuration unconverted.
     */
    private void updateTotalDuration() {
        if (null != durationText) {
            durationText.setText(TimeUtils.formatDuration(playerListener.getDuration()));
        }
    }

    private void pushUndo(MediaInfo added) {
        undoStack.push(added);
    }

    /**
     * Pops the newest inserted clip and deletes its row. A type 1 row is refused, but its entry is
     * still consumed. The total duration is refreshed even when the stack is empty.
     */
    public void undo() {
        if (!undoStack.isEmpty()) {
            // indexOf finds the clip by equality because its row may have shifted after later
            // front inserts.
            deleteVideo(videoItems.indexOf(undoStack.pop()));
        }

        updateTotalDuration();
    }

    /**
     * True while any inserted clip is still in undoStack.
     */
    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    private void findViews() {
        nameText = findViewById(R.id.selected_video_name);
        durationText = findViewById(R.id.selected_video_total_duration);
        deleteButton = findViewById(R.id.selected_video_delete);
        leftSelectButton = findViewById(R.id.left_select_video);
        rightSelectButton = findViewById(R.id.right_select_video);
        videoList = findViewById(R.id.selected_video_list);
    }

    /**
     * The delete button starts hidden and the first insertVideo shows it. Rows run left to right
     * in one horizontal line.
     */
    private void initRecyclerView() {
        deleteButton.setVisibility(View.INVISIBLE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        adapter = new VideoListAdapter(context);
        Logger.logError(tag, "initWidget, this = "+this);
        videoList.setLayoutManager(layoutManager);
        videoList.setAdapter(adapter);
    }

    private void bindClickListeners() {
        deleteButton.setOnClickListener(clickListener);
        leftSelectButton.setOnClickListener(clickListener);
        rightSelectButton.setOnClickListener(clickListener);
    }

    /**
     * Delete acts on the highlighted row. Request codes 100 and 101 go with the left and right
     * sides and must match the cases in onSelectResult.
     */
    private DebounceClickListener clickListener = new DebounceClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            int id = v.getId();
            if (R.id.selected_video_delete == id) {
                deleteVideo(currentIndex);
            } else if (R.id.left_select_video == id) {
                selectVideo(true/*左侧插入*/, 100);
            } else if (R.id.right_select_video == id) {
                selectVideo(false, 101);
            }
        }
    };

    /**
     * The host must forward its activity result here. Codes 100 and 101 share one path, because
     * placement comes from insertAtFront. Other codes, cancels and a missing "SelectVideoInfo" extra
     * are ignored.
     */
    public void onSelectResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
            case 101:
                if (Activity.RESULT_OK == resultCode && null != data) {
                    Bundle bundle = data.getExtras();
                    if (null != bundle) {
                        // The picker returns a MediaItem; fillMediaInfo copies it into the
                        // MediaInfo that the list stores.
                        MediaItem item = (MediaItem)bundle.getSerializable("SelectVideoInfo");
                        if (null != item) {
                            MediaInfo info = new MediaInfo();
                            MediaInfoUtils.fillMediaInfo(item, info);
                            insertVideo(info);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Copies the picker fields onto a MediaInfo; the duration is narrowed to int by the cast.
     */
    private void copyVideoInfo(MediaItem item, MediaInfo info) {
        info.modifiedTime = item.modifiedTime;
        info.dateAdded = item.dateAdded;
        info.duration = (int)item.duration;
        info.path = item.path;
        info.videoId = item.videoId;
        info.selected = item.selected;
        info.mimeType = item.mimeType;
        info.thumbPath = item.thumbPath;
        info.title = item.title;
    }

    /**
     * Reads rows and the count straight from videoItems and keeps no copy, so the list and its
     * notify calls must stay in step.
     */
    class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ItemHolder> {

        private Context context = null;

        VideoListAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.cell_item_video_merge_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            MediaInfo info = videoItems.get(position);
            if (null != info) {
                ImageLoader.loadRounded(context, 0, 1, info.thumbPath/*图片path*/, holder.thumbnail);
            }
            //设置整个item点击
            holder.itemView.setOnClickListener(new DebounceClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    // The position is read from the view at click time, not from the bound
                    // position, which goes stale once rows are inserted or removed without a
                    // rebind.
                    previousIndex = currentIndex;
                    currentIndex = videoList.getChildAdapterPosition(v);
                    if (-1 != previousIndex) {
                        notifyItemChanged(previousIndex);
                    }
                    // -1 is RecyclerView.NO_POSITION, returned when the view no longer maps to a
                    // row.
                    if (-1 != currentIndex) {
                        notifyItemChanged(currentIndex);
                        setVideoFileInfo(videoItems.get(currentIndex));
                    }
                }
            });

            if (position == currentIndex) {//选中项显示背景
                holder.background.setVisibility(View.VISIBLE);
            } else {
                holder.background.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return videoItems.size();
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail = null;
            ImageView background = null;

            ItemHolder(@NonNull View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.image_thumbnail);
                background = itemView.findViewById(R.id.image_bg);
            }
        }
    }

    /**
     * Marks this panel as the merge page of the editor.
     */
    @Override
    protected EditPage getUiEditorPage() {
        return EditPage.MERGE;
    }
}
