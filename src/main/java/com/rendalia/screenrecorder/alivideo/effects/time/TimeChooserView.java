/*
 * Lets the user pick a start and an end time on a video, in microseconds, either with a two-handle
 * slice seek bar over a strip of frame thumbnails or through a time dialog. bindEditor supplies
 * the editor, the clip and the listeners and sets the total duration; refreshSlices then sizes the
 * bar and, the first time, builds the thumbnail adapter. Handle moves arrive in onSliceChanged,
 * which updates startTime or endTime, the labels, the player progress and the editor position.
 * Each drag or dialog pick first pushes the handle's earlier position onto historyStack, and undo
 * pops it and moves the handle back with seeking set so the exact stored time is kept. Edits are
 * bracketed by notifyEditStart and notifyEditEnd, which pause and resume playback.
 */
package com.rendalia.screenrecorder.alivideo.effects.time;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aliyun.common.utils.ToastUtil;
import com.aliyun.qupai.editor.AliyunIEditor;
import com.rendalia.base.click.DebounceClickListener;
import com.rendalia.base.eventbus.EventBusHelper;
import com.rendalia.base.util.DeviceUtils;
import com.rendalia.base.util.Logger;
import com.rendalia.base.util.TimeUtils;
import com.rendalia.screenrecorder.alivideo.R;
import com.rendalia.screenrecorder.alivideo.dialog.VideoTimeSelectDialog;
import com.rendalia.screenrecorder.alivideo.edit.FrameExtractor;
import com.rendalia.screenrecorder.alivideo.edit.TrimThumbnailAdapter;
import com.rendalia.screenrecorder.alivideo.effects.BaseChooserView;
import com.rendalia.screenrecorder.alivideo.effects.HorizontalListView;
import com.rendalia.screenrecorder.alivideo.effects.VideoSliceSeekBar;
import com.rendalia.screenrecorder.alivideo.effects.page.EditPage;
import com.rendalia.screenrecorder.alivideo.message.event.EditEvent;
import com.rendalia.screenrecorder.alivideo.model.EditStateListener;
import com.rendalia.screenrecorder.alivideo.model.MediaInfo;
import com.rendalia.screenrecorder.alivideo.view.AlivcEditView;

import java.util.LinkedList;

public class TimeChooserView extends BaseChooserView {

    /**
     * Bundle keys under which showTimeDialog passes the paint mode and which handle is being set.
     */
    public static String paintModeKey = "PaintMode";
    public static String locationFlagKey = "LocationFlag";

    private String tag = "TimeChooserView";

    private StringBuilder textBuilder = new StringBuilder(5);
    private TextView startText = null;
    private TextView durationText = null;
    private TextView endText = null;
    private FrameLayout listContainer = null;
    private HorizontalListView frameListView = null;
    private VideoSliceSeekBar sliceSeekBar = null;

    private EditStateListener editorController = null;
    private ChangeListener changeListener = null;
    private AlivcEditView.PlaybackProgress playbackListener = null;

    private AliyunIEditor aliyunEditor = null;

    private long startTime = 0;
    private long endTime = 0;
    /**
     * Clip length in microseconds after a round trip through seconds; every percent on the seek
     * bar is a share of it.
     */
    private long totalDuration;
    /**
     * Exact targets set by seekTo, which onSliceChanged reads while seeking is true instead of the
     * value rebuilt from the bar's integer percent.
     */
    private long seekStartPos = 0;
    private long seekEndPos = 0;
    private int maxSlices = Integer.MAX_VALUE;
    private String sourcePath = null;
    private FrameExtractor frameSource;
    /**
     * Duration from before the latest bindEditor, compared in refreshSlices to tell whether the
     * range must be reset.
     */
    private long previousDuration;
    /**
     * Shortest allowed slice; it bounds the dialog ranges and sets the bar's minimum handle gap.
     */
    private long minSliceDuration = TimeUtils.millisToMicros(1000);
    private TrimThumbnailAdapter frameAdapter = null;
    private boolean seeking = false;
    /**
     * Newest entry first, since push and poll both work at the head.
     */
    private LinkedList<TimePoint> historyStack = new LinkedList<>();
    /**
     * Where each handle last came to rest; time -1 means nothing is recorded, and a drag then
     * saves the full-range default instead.
     */
    private TimePoint savedEnd = new TimePoint();
    private TimePoint savedStart = new TimePoint();

    /**
     * One saved handle position: which handle, where, and under which paint mode.
     */
    public class TimePoint {
        long time = -1; //微秒
        int paintMode;
        boolean isStart = false;

    }

    public TimeChooserView(Context context) {
        super(context);
    }

    public TimeChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeChooserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TimeChooserView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void initView(Context context) {
        frameSource = new FrameExtractor();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Works in whole seconds, and a nonzero paint mode returns the complement of the slice: total
     * 60 s, start 10 s and end 25 s give 15 s, or 45 s in a nonzero mode. Unlike updateTimeLabels
     * there is no 1 s floor.
     */
    public long getSelectedDuration() {
        //先转为秒
        long currentEndTime = TimeUtils.microsToSeconds(endTime);
        long currentStartTime = TimeUtils.microsToSeconds(startTime);
        long duration = currentEndTime - currentStartTime;
        if(sliceSeekBar.getPaintMode() != 0) {
            long totalTime = TimeUtils.microsToSeconds(totalDuration);
            duration = totalTime - duration;
        }

        return TimeUtils.secondsToMicros(duration);
    }

    public boolean canUndo() {
        return !historyStack.isEmpty();
    }
    private void fillTimePoint(TimePoint point, long time, int paintMode, boolean isStart) {
        point.time = time;
        point.paintMode = paintMode;
        point.isStart = isStart;
    }

    /**
     * onChange(true) because the stack now holds at least one entry.
     */
    public void pushHistory(long time, int paintMode, boolean isStart) {
        TimePoint point = new TimePoint();
        fillTimePoint(point, time, paintMode, isStart);
        historyStack.push(point);//保存历史
        if (null != changeListener) {
            changeListener.onChange(true);
        }
    }

    /**
     * Pops the newest position and moves that handle there, pausing playback around the move; an
     * empty stack does nothing.
     */
    public void undo() {
        if (!historyStack.isEmpty()) {
            notifyEditStart();
            seeking = true;
            TimePoint point = historyStack.poll();
            seekTo(point.time, point.paintMode, point.isStart);
            // The handle now rests here, so its next drag must save this position.
            fillTimePoint(point.isStart ? savedStart : savedEnd, point.time, point.paintMode, point.isStart);
            seeking = false;
            notifyEditEnd();
            if (null != changeListener) {
                changeListener.onChange(!historyStack.isEmpty());
                // Once the stack is empty the saved positions are forgotten, so the next drag
                // records the full-range default again.
                if (historyStack.isEmpty()) {
                    savedStart.time = -1;
                    savedEnd.time = -1;
                }
            }
        }
    }

    /**
     * Drops all history and saved positions, then moves the handles to totalDuration and 0 with
     * seeking set so the exact values are kept.
     */
    public void reset() {
        historyStack.clear();
        savedStart.time = -1;
        savedEnd.time = -1;
        notifyEditStart();
        seeking = true;
        seekTo(totalDuration, sliceSeekBar.getPaintMode(), false);
        seekTo(0, sliceSeekBar.getPaintMode(), true);
        seeking = false;
        notifyEditEnd();
    }

    /**
     * The bar takes a whole percent, truncated by the int cast: with totalDuration 30,000,000, a
     * time of 7,700,000 gives 25.66, sent as 25, which reads back as 7,500,000; seekStartPos and
     * seekEndPos keep the exact value.
     */
    private void seekTo(long newValue, int paintMode, boolean isStart) {
        if (isStart) {
            seekStartPos = newValue;
            sliceSeekBar.setLeftProgress((int) ((double) newValue / totalDuration * 100), true);
        } else {
            seekEndPos = newValue;
            sliceSeekBar.setRightProgress((int) ((double) newValue / totalDuration * 100), true);
        }
    }

    /**
     * Views are found before listeners attach; refreshSlices does nothing yet if bindEditor has
     * not set a duration.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflate(getContext(), R.layout.aliyun_svideo_editor_time_chooser_view, this);
        findViews();
        setSliceListener();
        setClickListeners();
        refreshSlices();
    }

    private VideoTimeSelectDialog.TimeSelectListener dialogListener = new VideoTimeSelectDialog.TimeSelectListener() {
        @Override
        public void onTimeSelected(long time, int paintMode, boolean isStart) {
            // Undo goes back to where the handle was before the pick; a later drag saves the pick.
            pushHistory(isStart ? startTime : endTime, paintMode, isStart);
            fillTimePoint(isStart ? savedStart : savedEnd, time, paintMode, isStart);
            seeking = true;
            seekTo(time, paintMode, isStart);
            // Pairs with the notifyEditStart in showTimeDialog and resumes playback.
            notifyEditEnd();
            seeking = false;
        }

        @Override
        public void onCancel() {
            // A cancel also resumes playback; no history is pushed.
            notifyEditEnd();
            seeking = false;
        }
    };

    /**
     * The context must be an AppCompatActivity for the cast. Playback is paused before the dialog
     * shows, and either listener callback resumes it.
     */
    private void showTimeDialog(boolean isStart, long min, long max) {
        Bundle arg = new Bundle();
        arg.putInt(paintModeKey, sliceSeekBar.getPaintMode());
        arg.putBoolean(locationFlagKey, isStart);
        VideoTimeSelectDialog dialog = new VideoTimeSelectDialog();
        dialog.setArguments(arg);
        dialog.setListener(dialogListener);
        dialog.setTime(min, max, isStart);
        notifyEditStart();
        dialog.showNow(((AppCompatActivity)getContext()).getSupportFragmentManager(), "VideoTimeSelectDialog");
    }

    private void setClickListeners() {
        startText.setOnClickListener(clickListener);
        endText.setOnClickListener(clickListener);
    }

    private DebounceClickListener clickListener = new DebounceClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            // The start may go from 0 to one minimum slice before the end, the end from one
            // minimum slice after the start to the total: start 2 s and end 10 s allow 0 to 9 s
            // for the start and 3 s to totalDuration for the end.
            long min = 0;
            long max = 0;
            boolean isStart = false;
            if (R.id.select_time_start == v.getId()) {
                max = endTime - minSliceDuration;
                isStart = true;
            } else if (R.id.select_time_end == v.getId()) {
                min = startTime + minSliceDuration;
                max = totalDuration;
            }

            showTimeDialog(isStart, min, max);
        }
    };

    private void setSliceListener() {
        sliceSeekBar.setSeekBarChangeListener(new VideoSliceSeekBar.SliceChangeListener() {
            @Override
            public void onSliceChanged(float leftValue, float rightValue, int flag) {
                // flag 0 is the left handle and 1 the right; any other flag only refreshes the
                // labels and seeks the editor to 0.
                long seekPosition = 0;
                if (flag == 0) { //左侧
                    seekPosition = (long)(totalDuration * leftValue / 100.0f);
                    // While seeking, the exact time from seekTo wins over the percent-derived one,
                    // but the editor below still seeks to the percent-derived position.
                    if (seeking) {
                        startTime = seekStartPos;
                    } else {
                        startTime = seekPosition;
                    }
                    if (playbackListener != null) { //同步更新编辑框信息
                        playbackListener.setProgress(startTime, leftValue / 100);
                    }
                } else if (flag == 1) {//右侧
                    seekPosition = (long)(totalDuration * rightValue / 100.0f);
                    if (seeking) {
                        endTime = seekEndPos;
                    } else {
                        endTime = seekPosition;
                    }
                    if (playbackListener != null) { //同步更新编辑框信息
                        playbackListener.setProgress(endTime, rightValue / 100.0f);
                    }
                }
                updateTimeLabels();
                if (aliyunEditor != null) {
                    aliyunEditor.seek((int)seekPosition);
                }
                Log.e(tag, "mStartTime" + startTime);
            }

            @Override
            public void onSliceTouchDown(int flag) {
                if (flag == 0) {
                    if (-1 == savedStart.time) {
                        pushHistory(0, sliceSeekBar.getPaintMode(), true);
                    } else {
                        pushHistory(savedStart.time, savedStart.paintMode, true);
                    }
                } else if (1 == flag) {
                    if (-1 == savedEnd.time) {
                        pushHistory(totalDuration, sliceSeekBar.getPaintMode(), false);
                    } else {
                        pushHistory(savedEnd.time, savedEnd.paintMode, false);
                    }
                }
                notifyEditStart();
            }

            @Override
            public void onSliceTouchUp(int flag) {
                // Records where the handle stopped so the next drag pushes it as its undo point.
                if (flag == 0) {
                    fillTimePoint(savedStart, startTime, sliceSeekBar.getPaintMode(), true);
                } else if (1 == flag) {
                    fillTimePoint(savedEnd, endTime, sliceSeekBar.getPaintMode(), false);
                }
                notifyEditEnd();
            }
        });
    }

    /**
     * EditEvent state 0 marks the start of an edit and 1 its end; playback is paused or resumed
     * only when a controller is bound.
     */
    private void notifyEditStart() {
        EditEvent event = new EditEvent();
        event.state = 0;
        EventBusHelper.getInstance().post(event);
        if (null != editorController) {
            editorController.pausePlay();
        }
    }

    private void notifyEditEnd() {
        EditEvent event = new EditEvent();
        event.state = 1;
        EventBusHelper.getInstance().post(event);
        if (null != editorController) {
            editorController.resumePlay();
        }
    }

    /**
     * The duration label uses whole seconds and never falls below 1 s before the paint-mode
     * complement: start and end both at 5 s on a 60 s clip show 1 s, or 59 s with a nonzero paint
     * mode.
     */
    private void updateTimeLabels() {
        startText.setText(Html.fromHtml("<u>" + TimeUtils.formatDuration(startTime) + "</u>"));

        long endInSeconds = TimeUtils.microsToSeconds(endTime);
        long startInSeconds = TimeUtils.microsToSeconds(startTime);
        long durationInSeconds = endInSeconds - startInSeconds;
        if (durationInSeconds <= 0) {
            durationInSeconds = 1; //修复start=end的情况
        }
        if(sliceSeekBar.getPaintMode() != 0) {
            long totalTimeInSeconds = TimeUtils.microsToSeconds(totalDuration);
            durationInSeconds = totalTimeInSeconds - durationInSeconds;
        }
        durationText.setText(TimeUtils.formatDuration(TimeUtils.secondsToMicros(durationInSeconds)));

        endText.setText(Html.fromHtml("<u>" + TimeUtils.formatDuration(endTime) + "</u>"));
    }

    private void findViews() {
        startText = findViewById(R.id.select_time_start);
        durationText = findViewById(R.id.select_time_duration);
        endText = findViewById(R.id.select_time_end);
        listContainer = findViewById(R.id.list_container);
        frameListView = findViewById(R.id.video_frame_list_view);
        sliceSeekBar = findViewById(R.id.video_slice_seek_bar);
    }

    @Override
    protected EditPage getUiEditorPage() {
        return EditPage.TIME;
    }

    public interface ChangeListener {
        void onChange(boolean canUndo);
    }

    public void bindEditor(AliyunIEditor editor,
                           MediaInfo info, AlivcEditView.PlaybackProgress listener, EditStateListener controller, ChangeListener cl) {
        frameSource.setDataSource(info.path);
        aliyunEditor = editor;
        sourcePath = info.path;
        playbackListener = listener;
        editorController = controller;
        changeListener = cl;
        // Taken before totalDuration changes so refreshSlices can see a new length.
        previousDuration = totalDuration;
        totalDuration = TimeUtils.secondsToMicros(TimeUtils.microsToSeconds(editor.getDuration()));
        Logger.logError(tag, "aliduration = " +editor.getDuration() + "微秒, streamDuration = " + editor.getStreamDuration());

        // A non-positive duration only shows a toast; binding still completes.
        if (totalDuration <= 0) {
            ToastUtil.showToast(getContext(), R.string.aliyun_video_crop_error);
        }
        refreshSlices();
    }
    /**
     * The first branch runs once, when the bar exists, a duration is known and no adapter is built
     * yet, and it also creates the thumbnail strip. The second runs on later binds whose duration
     * differs, resetting the range but keeping the adapter.
     */
    private void refreshSlices() {
        if (null != sliceSeekBar && 0 != totalDuration && null == frameAdapter) {
            // Minimum handle gap as a whole percent: a 20 s clip gives 5, a 3 s clip 33, and clips
            // under 1 s would exceed 100 and are capped.
            int minDiff = (int) (((float) minSliceDuration / (float) totalDuration) * 100);
            sliceSeekBar.setProgressMinDiff(minDiff > 100 ? 100 : minDiff);
            startTime = 0;
            endTime = totalDuration;
            // A reset() before the duration was known left both handles at 0.
            sliceSeekBar.setLeftProgress(0, false);
            sliceSeekBar.setRightProgress(100, false);
            updateTimeLabels();
            updateLayoutHeight();

            frameAdapter = new TrimThumbnailAdapter(getContext(), totalDuration, maxSlices, frameSource, sliceSeekBar);
            frameListView.setAdapter(frameAdapter);
        } else if (null != sliceSeekBar && null != frameAdapter && previousDuration != totalDuration) {
            int minDiff = (int) (((float) minSliceDuration / (float) totalDuration) * 100);
            sliceSeekBar.setProgressMinDiff(minDiff > 100 ? 100 : minDiff);
            startTime = 0;
            endTime = totalDuration;
            // A reset() before the duration was known left both handles at 0.
            sliceSeekBar.setLeftProgress(0, false);
            sliceSeekBar.setRightProgress(100, false);
            updateTimeLabels();
            updateLayoutHeight();
        }
    }

    /**
     * The strip is one eighth of the screen width less padding on both sides: a 1080 px screen
     * with 30 px padding gives 127 px. The list and the seek bar share one LayoutParams object, so
     * they get the same height.
     */
    private void updateLayoutHeight() {
        //计算控件高度
        int padding = context.getResources().getDimensionPixelSize(R.dimen.common_padding);
        int width = DeviceUtils.getScreenWidth(getContext()) - padding*2;
        int height = width/8;

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)listContainer.getLayoutParams();
        params.height = height;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)frameListView.getLayoutParams();
        layoutParams.height = height;
        frameListView.setLayoutParams(layoutParams);
        sliceSeekBar.setLayoutParams(layoutParams);
    }

    /**
     * Only TRIM and REMOVE_MIDDLE change the paint mode, to 0 and 1; every other page leaves it as
     * it was.
     */
    public void setEditorPage(EditPage page, EditPage previous) {
        switch (page) {
            case TRIM:
                sliceSeekBar.setPaintMode(0);
                break;
            case REMOVE_MIDDLE:
                sliceSeekBar.setPaintMode(1);
                break;
        }
    }
}
