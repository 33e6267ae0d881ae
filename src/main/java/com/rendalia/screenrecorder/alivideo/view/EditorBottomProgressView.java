/*
 * Playback strip for the editor: current time, a seek bar, total duration and a play/pause icon.
 * It needs bind to supply the editor, the PlaybackProgress that reports the duration, and the
 * EditStateListener that pauses and resumes play. The host pushes the position through
 * updateProgress, which also re-reads the duration. Dragging the bar seeks the editor and pauses
 * play until the touch ends, and tapping the icon toggles play. EditEvent messages delivered on
 * the main thread refresh the icon; the view subscribes to EventBus after inflation and
 * unsubscribes when detached.
 */
package com.rendalia.screenrecorder.alivideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aliyun.qupai.editor.AliyunIEditor;
import com.rendalia.base.click.DebounceClickListener;
import com.rendalia.base.eventbus.EventBusHelper;
import com.rendalia.base.util.Logger;
import com.rendalia.base.util.TimeUtils;
import com.rendalia.screenrecorder.alivideo.R;
import com.rendalia.screenrecorder.alivideo.message.event.EditEvent;
import com.rendalia.screenrecorder.alivideo.model.EditStateListener;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditorBottomProgressView extends FrameLayout {

    private String tag = "EditorBottomProgressView";

    /**
     * Set once the duration has first been read from progressCallback. From then on every refresh
     * reads it again.
     */
    private boolean initialized = false;

    private StringBuilder timeBuilder = new StringBuilder(5);

    //视频时长
    private long duration = 0;
    //播放控制事件
    private EditStateListener controller = null;
    //编辑器编辑
    private AliyunIEditor editor = null;
    /**
     * Supplies the total duration. updateProgress, and every refresh after the first, read it
     * without a null check, so bind must run before those calls.
     */
    private AlivcEditView.PlaybackProgress progressCallback = null;
    //控件
    private TextView currentTimeView = null;
    private SeekBar timeline = null;
    private TextView durationView = null;
    private ImageView playStateView = null;
    //播放速度
    private float speed = 1.0f;

    public EditorBottomProgressView(Context context) {
        super(context);
        setup(context);
    }

    public EditorBottomProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public EditorBottomProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    public EditorBottomProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context);
    }

    private void setup(Context context) {
        inflate(context, R.layout.aliyun_svideo_editor_bottom_progress_view, this);
        findViews();
        // progressCallback is still null in the constructor, so this call does nothing. The duration
        // is first read after bind().
        refreshDuration();
        setListeners();
    }

    /**
     * Editor, callback and controller are stored together. The click handler calls
     * editor.isPlaying whenever controller is set, so a non-null controller needs a non-null
     * editor.
     */
    public void bind(AliyunIEditor editor,
                     AlivcEditView.PlaybackProgress progressCallback,
                     EditStateListener controller) {
        this.editor = editor;
        this.progressCallback = progressCallback;
        this.controller = controller;

        // With progressCallback now set, this first refresh reads the duration and shows the
        // paused icon.
        refreshDuration();
    }

    /**
     * Shows the start drawable while the editor reports playing and the pause drawable otherwise;
     * with no editor the icon is left as it is.
     */
    private void updatePlayState() {
        Logger.logDebug(tag, "changeUIState, begin");
        if (editor != null) {
            boolean isPlay = editor.isPlaying();
            Logger.logDebug(tag, "changeUIState, isPlay = " + isPlay);
            if (isPlay) {
                playStateView.setImageResource(R.drawable.video_play_start);
            } else {
                playStateView.setImageResource(R.drawable.video_play_pause);
            }
        }
        Logger.logDebug(tag, "changeUIState, end");
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshDuration();
        // Registration happens only here, and onFinishInflate runs for views inflated from XML, so
        // EditEvent updates reach this view in that case.
        EventBusHelper.getInstance().register(this);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusHelper.getInstance().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EditEvent e) {
        // States 0 and 1 both only refresh the icon from the editor; other states and null events
        // are ignored.
        if (e != null) {
            switch (e.state) {
                case 0:
                    updatePlayState();
                    break;
                case 1:
                    updatePlayState();
                    break;
                default:
                    break;
            }
        }
    }

    private void findViews() {
        currentTimeView = findViewById(R.id.time_current);
        timeline = findViewById(R.id.timeline);
        durationView = findViewById(R.id.time_duration);
        playStateView = findViewById(R.id.play_state_view);
    }

    /**
     * The first branch also sets the paused icon, so that happens once per view; later calls only
     * update the duration.
     */
    private void refreshDuration() {
        if (!initialized && progressCallback != null && durationView != null) {
            initialized = true;
            setDuration(progressCallback.getDuration());
            playStateView.setImageResource(R.drawable.video_play_pause);
        } else if (initialized) {
            setDuration(progressCallback.getDuration());
        }
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    private void setListeners() {
        currentTimeView.setOnClickListener(clickHandler);
        durationView.setOnClickListener(clickHandler);
        playStateView.setOnClickListener(clickHandler);
        //时长拖动条事件
        timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && editor != null) {
                    // Progress is read as a percentage, matching updateProgress, then scaled by
                    // duration and speed. With progress 50, duration 10000 and speed 2.0 the
                    // target is 0.5 × 10000 × 2.0 = 10000. Only user drags seek, so setProgress
                    // calls from updateProgress do not.
                    editor.seek((long) (progress / 100f * duration * speed));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The icon is refreshed before pausing, so it shows the state from before the
                // drag.
                updatePlayState();
                if (controller != null) {
                    controller.pausePlay();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updatePlayState();
                //停止seek,开启播放
                if (controller != null) {
                    controller.resumePlay();
                }
            }
        });
    }

    private DebounceClickListener clickHandler = new DebounceClickListener() {

        @Override
        public void onDebouncedClick(View v) {
            int id = v.getId();
            // The icon is refreshed from the state before the toggle; the toggle itself goes
            // through the controller, not the editor.
            if (id == R.id.play_state_view) {
                updatePlayState();
                if (controller != null) {
                    if (editor.isPlaying()) {
                        controller.pausePlay();
                    } else {
                        controller.resumePlay();
                    }
                }
            }
        }
    };

    /**
     * 刷新当前位置与进度条
     *
     * @param currentTime
     * @param percent
     */
    public void updateProgress(long currentTime, float percent) {
        currentTimeView.setText(TimeUtils.formatDuration(currentTime));
        // A fraction of 0.25 becomes progress 25; the cast truncates, so 0.999 becomes 99.
        timeline.setProgress((int) (percent * 100));
        // Duration is re-read on every update, so a changed length shows up without a separate
        // call.
        setDuration(progressCallback.getDuration());

    }

    /**
     * Stores the value used by the seek math and shows it formatted by TimeUtils.
     */
    public void setDuration(long duration) {
        this.duration = duration;
        durationView.setText(TimeUtils.formatDuration(duration));
    }
}
