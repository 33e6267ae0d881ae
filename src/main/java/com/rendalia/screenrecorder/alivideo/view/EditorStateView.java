/*
 * Holds the panels for each edit page in one layout: a time chooser shared by TRIM and
 * REMOVE_MIDDLE, a merge view, a crop label and a speed stepper. Only the panel that matches the
 * current page is shown. bindEditor hands the editor, media and callbacks to the time chooser and
 * the merge view, and switchType then swaps panels as the user changes page. Undo, change checks
 * and activity results go to whichever panel belongs to the page kept in currentType.
 */
package com.rendalia.screenrecorder.alivideo.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aliyun.qupai.editor.AliyunIEditor;
import com.rendalia.screenrecorder.alivideo.R;
import com.rendalia.screenrecorder.alivideo.model.EditStateListener;
import com.rendalia.screenrecorder.alivideo.model.MediaInfo;
import com.rendalia.screenrecorder.alivideo.effects.merge.VideoMergeView;
import com.rendalia.screenrecorder.alivideo.effects.page.EditPage;
import com.rendalia.screenrecorder.alivideo.effects.time.TimeChooserView;

public class EditorStateView extends RelativeLayout {
    private EditPage previousType = null;
    /**
     * Starts at TRIM so the routing methods have a page before the first switchType call.
     */
    private EditPage currentType = EditPage.TRIM;

    private MediaInfo mediaInfo = null;

    public EditorStateView(Context context) {
        super(context);
        init(context);
    }

    public EditorStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EditorStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public EditorStateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.aliyun_svideo_layout_editor_state_view, this);
        findViews();
    }

    private TimeChooserView timeChooser = null;
    private VideoMergeView videoMerge = null;
    private TextView cropText;
    private TextView rotateText;
    private EditorSpeederView speedView;

    /**
     * These delegate to the time chooser and return its selection even while another page's panel
     * is showing.
     */
    public long getStartTime() {
        return timeChooser.getStartTime();
    }

    public long getSelectedDuration() {
        return timeChooser.getSelectedDuration();
    }

    public long getEndTime() {
        return timeChooser.getEndTime();
    }

    private void findViews() {
        timeChooser = findViewById(R.id.time_chooser_view);
        videoMerge = findViewById(R.id.video_merge_view);
        cropText = findViewById(R.id.tv_crop);
        speedView = findViewById(R.id.controller_speed);
        rotateText = findViewById(R.id.tv_rotate);
    }

    /**
     * Must run before switching to MERGE, because that step passes the stored mediaInfo to the
     * merge view.
     */
    public void bindEditor(AliyunIEditor editor,
                           MediaInfo mediaInfo,
                           AlivcEditView.PlaybackProgress progressCallback,
                           EditStateListener stateListener,
                           TimeChooserView.ChangeListener changeListener) {
        this.mediaInfo = mediaInfo;
        timeChooser.bindEditor(editor,
                mediaInfo,
                progressCallback,
                stateListener,
                changeListener);

        videoMerge.setPlayerListener(progressCallback);
    }

    /**
     * Hides the previous page's panel, then shows the current one. previousType must not be null,
     * since switching on a null enum throws NullPointerException. Moving between TRIM and
     * REMOVE_MIDDLE keeps the shared time chooser visible. For example, TRIM to REMOVE_MIDDLE
     * skips the hide, then sets the chooser's page and resets it.
     */
    public void switchType(EditPage currentType, EditPage previousType) {
        this.previousType = previousType;
        this.currentType = currentType;

        //上一个选则执行的方法
        switch (previousType) {
            case TRIM:
                if (currentType != EditPage.REMOVE_MIDDLE) timeChooser.setVisibility(View.GONE);
                break;
            case REMOVE_MIDDLE:
                if (currentType != EditPage.TRIM) timeChooser.setVisibility(View.GONE);
                break;
            case MERGE:
                videoMerge.setVisibility(View.GONE);
                break;
            case CROP:
                cropText.setVisibility(View.GONE);
                break;
            case TIME:
                speedView.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        //当前选择执行的方法
        switch (currentType) {
            case TRIM:
                timeChooser.setVisibility(View.VISIBLE);
                timeChooser.setEditorPage(currentType, previousType);
                timeChooser.reset();
                break;
            case REMOVE_MIDDLE:
                timeChooser.setVisibility(View.VISIBLE);
                timeChooser.setEditorPage(currentType, previousType);
                timeChooser.reset();
                break;
            case MERGE:
                videoMerge.setVisibility(View.VISIBLE);
                // Runs on every entry to MERGE, so the stored media is passed again each time the
                // page opens.
                videoMerge.addVideo(mediaInfo);
                break;
            case CROP:
                cropText.setVisibility(View.VISIBLE);
                break;
            case TIME:
                speedView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    public void setCropText(String text) {
        cropText.setText(text);
    }


    public void setRotateText(String text) {
        rotateText.setText(text);
    }

    /**
     * Only the merge page receives activity results; the other pages ignore them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (currentType) {
            case TRIM:
                break;
            case REMOVE_MIDDLE:
                break;
            case MERGE:
                videoMerge.onSelectResult(requestCode, resultCode, data);
                break;
            case CROP:
                break;
            case TIME:
                break;
            default:
                break;
        }
    }


    /**
     * Reports whether the current page has something to undo or reset; CROP and any page not
     * listed report false.
     */
    public boolean isCurrentChanged() {
        boolean can = false;
        switch (currentType) {
            case TRIM:
            case REMOVE_MIDDLE:
                can = timeChooser.canUndo();
                break;
            case MERGE:
                can = videoMerge.canUndo();
                break;
            case TIME:
                can = speedView.isModified();
                break;
            default:
                break;
        }
        return can;
    }

    /**
     * TIME is not undone here; resetSpeed returns the stepper to its default speed instead.
     */
    public void undoCurrent() {
        switch (currentType) {
            case TRIM:
            case REMOVE_MIDDLE:
                timeChooser.undo();
                break;
            case MERGE:
                videoMerge.undo();
                break;
            case TIME:
            default:
                break;
        }
    }

    /**
     * Puts the stepper back to 1.0, which also notifies its speed listener.
     */
    public void resetSpeed() {
        speedView.reset();
    }

    public void setSpeedListener(EditorSpeederView.OnSpeedListener listener) {
        speedView.setOnSpeedListener(listener);
    }
}
