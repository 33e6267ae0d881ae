/*
 * Hosts a video editing screen: it plays a source video through an Aliyun editor drawn on a
 * TextureView and lets the user switch between trim, remove-middle, merge, crop and speed pages,
 * preview the result and export it. The constructor inflates the layout, binds the child views and
 * wires their listeners. Once the surface texture is available, createEditor builds the editor and
 * cropper and starts playback and the progress thread, and bindControllers hands the editor to the
 * progress and state views. setMediaSource must supply videoParam, sourceUri and mediaInfos before
 * that point, because those steps read them. Each export goes through applyEdit under the shared
 * exporting flag, keeps the loading dialog up until an error, cancel or onExportComplete, and on
 * success opens the finish screen.
 */
package com.rendalia.screenrecorder.alivideo.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.aliyun.crop.AliyunCropCreator;
import com.aliyun.crop.struct.CropParam;
import com.aliyun.crop.supply.AliyunICrop;
import com.aliyun.crop.supply.CropCallback;
import com.aliyun.editor.EditorCallBack;
import com.aliyun.editor.EffectType;
import com.aliyun.qupai.editor.AliyunIComposeCallBack;
import com.aliyun.qupai.editor.AliyunIEditor;
import com.aliyun.qupai.editor.impl.AliyunEditorFactory;
import com.aliyun.svideo.sdk.external.struct.AliyunIClipConstructor;
import com.aliyun.svideo.sdk.external.struct.common.AliyunVideoParam;
import com.aliyun.svideo.sdk.external.struct.common.VideoDisplayMode;
import com.aliyun.vod.common.utils.ToastUtil;
import com.rendalia.base.BaseApplication;
import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.eventbus.EventBusHelper;
import com.rendalia.base.eventbus.model.MessageEvent;
import com.rendalia.base.util.DeviceUtils;
import com.rendalia.base.util.Logger;
import com.rendalia.base.util.VideoInfoUtils;
import com.rendalia.base.widget.CommonToolbar;
import com.rendalia.base.widget.ConfirmDialog;
import com.rendalia.base.widget.LoadingDialog;
import com.rendalia.screenrecorder.alivideo.R;
import com.rendalia.screenrecorder.alivideo.model.EditStateListener;
import com.rendalia.screenrecorder.alivideo.model.ExportCallback;
import com.rendalia.screenrecorder.alivideo.model.MediaInfo;
import com.rendalia.screenrecorder.alivideo.model.holder.VideoParamHolder;
import com.rendalia.screenrecorder.alivideo.edit.EditPlayThread;
import com.rendalia.screenrecorder.alivideo.edit.MediaProcessManager;
import com.rendalia.screenrecorder.alivideo.edit.ParcelableCropParam;
import com.rendalia.screenrecorder.alivideo.effects.page.EditPage;
import com.rendalia.screenrecorder.alivideo.effects.time.TimeChooserView;
import com.rendalia.screenrecorder.alivideo.util.ToastHelper;
import com.rendalia.screenrecorder.alivideo.ui.VideoClipPreviewActivity;
import com.rendalia.screenrecorder.alivideo.ui.VideoFinishActivity;
import com.rendalia.screenrecorder.alivideo.ui.VideoPreviewPartActivity;
import com.rendalia.screenrecorder.alivideo.ui.VideoSpeedPreviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Must be created with an Activity context, because confirmQuit, onExportComplete and
 * finishActivity cast context to Activity in order to finish it.
 */
public class AlivcEditView extends RelativeLayout {
    private static final String TAG = "AlivcEditView";
    private Context context;
    private AliyunVideoParam videoParam;
    private CommonToolbar toolbar;
    private LoadingDialog loadingDialog;
    private int surfaceWidth;
    private int surfaceHeight;
    private int screenWidth;
    /**
     * Index that EditPage.fromIndex maps to a page. The remove-middle, crop and speed logic all
     * branch on it.
     */
    private int editType;
    private String outputPath;
    private Uri sourceUri;
    private List<MediaInfo> mediaInfos = null;
    private Resources resources = null;
    /**
     * The initial -1 is replaced at once: the first switchEditType call, made from
     * setupBottomListeners, copies editType into this field before changing editType.
     */
    private int lastEditType = -1;
    /**
     * The single in-progress flag for the trim, remove-middle, merge and crop exports. It is set
     * after a request is accepted and cleared by that request's error, cancel or completion path.
     */
    private boolean exporting = false;
    private AliyunIEditor editor;
    private AliyunICrop cropper;
    /**
     * Last rate chosen on the speed page, where 1 means normal speed. It is applied with
     * editor.rate and passed to the speed preview.
     */
    private float speed = 1;
    private float fadeLevel = 0;
    /**
     * Latest texture reported by the TextureView listener. createEditor(true) reattaches it when
     * the view no longer holds one.
     */
    private SurfaceTexture surfaceTexture = null;
    /**
     * Taken again from the new editor each time createEditor runs.
     */
    private AliyunIClipConstructor sourcePartManager = null;
    /**
     * Applied to every editor that createEditor builds.
     */
    private int volume = 50;
    /**
     * Starts true, so resumeIfNeeded resumes playback even if suspendPlayback never saw an editor.
     * After that it holds the play state that suspendPlayback recorded.
     */
    private boolean wasPlaying = true;
    /**
     * Handed to the state view in bindControllers, so a change in the time chooser toggles the
     * reset button.
     */
    private TimeChooserView.ChangeListener timeChangeListener = enabled -> applyOpState(enabled);
    /**
     * Polls progressCallback. startProgressTask reuses it while the thread is alive and replaces
     * it once the thread has ended.
     */
    private EditPlayThread progressTask = null;
    private Toast toast;

    private FrameLayout surfaceContainer = null;
    private TextureView playView = null;
    private EditorBottomProgressView progressView = null;
    private EditorStateView stateView = null;
    private EditorBottomView bottomView = null;
    private EditorBottomOPView opView = null;
    /**
     * Shown only while the CROP page is active. The visibility is set in both leaveEditType and
     * enterEditType.
     */
    private CropVideoView cropVideoView;

    private void applyOpState(boolean enabled) {
        setOpState(enabled);
    }

    /**
     * Given to the progress and state views so that their pause and resume requests go through
     * pausePlayer and resumePlayer, which keep the editor and the progress thread in step.
     */
    private EditStateListener playerListener = new EditStateListener() {
        @Override
        public void pausePlay() {
            pausePlayer();
        }

        @Override
        public void resumePlay() {
            resumePlayer();
        }
    };

    /**
     * 播放进度回调
     */
    public interface PlaybackProgress {
        long getCurrentPosition();

        void setProgress(long duration, float progress);

        long getDuration();
    }

    /**
     * Both getters return 0 while editor is null. That covers the time before the surface exists
     * and the moment inside setMediaSource when the old editor has been dropped.
     */
    private PlaybackProgress progressCallback = new PlaybackProgress() {

        @Override
        public long getCurrentPosition() {
            if (editor == null) {
                return 0;
            }
            return editor.getCurrentPlayPosition();
        }

        @Override
        public long getDuration() {
            if (editor == null) {
                return 0;
            }
            return editor.getDuration();
        }

        @Override
        public void setProgress(long totalDuration, float percent) {
            // Forwards to the bottom progress bar without switching threads, so it runs on
            // whatever thread calls it.
            progressView.updateProgress(totalDuration, percent);
        }
    };


    /**
     * All four constructors store the context and run init, so the layout and listeners exist
     * whichever inflation path is used.
     */
    public AlivcEditView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public AlivcEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public AlivcEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public AlivcEditView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        init();
    }

    /**
     * The layout must be inflated before bindViews, because findViewById needs the inflated
     * children. Editor creation waits for the surface texture callback rather than running here.
     */
    private void init() {
        Point size = new Point();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getSize(size);
        screenWidth = size.x;
        resources = getResources();
        LayoutInflater.from(getContext()).inflate(R.layout.aliyun_svideo_view_editor, this, true);
        bindViews();
        setupBottomListeners();
        setupToolbarListeners();
        // Posting defers the crop setup until playView has been laid out, so its measured width
        // and height are real values instead of 0.
        playView.post(new Runnable() {
            @Override
            public void run() {
                setupCropListener();
            }
        });
        loadingDialog = new LoadingDialog(context);
        loadingDialog.setCanceledOnTouchOutside(false);
        // Only the release of the back key is consumed and turned into confirmQuit. Every other
        // key event returns false and falls through to the dialog's default handling.
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    confirmQuit();
                    return true;
                }
                return false;
            }
        });
        playView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                Logger.logDebug(TAG, "onSurfaceTextureAvailable");
                surfaceTexture = st;
                surfaceWidth = w;
                surfaceHeight = h;
                createEditor(false);
                bindControllers();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                Logger.logDebug(TAG, "onSurfaceTextureSizeChanged");
                surfaceTexture = surface;
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                Logger.logDebug(TAG, "onSurfaceTextureDestroyed");
                surfaceTexture = surface;
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // Called for each new frame. It keeps the stored reference current.
                surfaceTexture = surface;
            }
        });
    }

    public int getEditType() {
        return editType;
    }

    /**
     * Only stores the index. Unlike switchEditType, it does not leave or enter a page and does not
     * update the toolbar.
     */
    public void setEditType(int editType) {
        this.editType = editType;
    }

    /**
     * 编辑视频的路径
     */
    public String getOutputPath() {
        return outputPath;
    }

    public List<MediaInfo> getMediaInfos() {
        return mediaInfos;
    }

    /**
     * Used as the destination by every export and as the output path passed to each preview, so it
     * must be set before applyEdit or openPreview runs.
     */
    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * 设置视频源，编辑器已存在时重新创建
     */
    public void setMediaSource(AliyunVideoParam param, List<MediaInfo> mediaInfoList, Uri projectUri) {
        sourceUri = projectUri;
        mediaInfos = mediaInfoList;
        videoParam = param;
        if (editor != null) {
            suspendPlayback();
            editor.stop();
            editor.onDestroy();
            editor = null;
            createEditor(true);
            bindControllers();
        }
    }

    /**
     * Enables or disables the reset button on the operation bar.
     */
    public void setOpState(boolean isChanged) {
        opView.setResetEnabled(isChanged);
    }

    /**
     * Pairs with suspendPlayback. It resumes only if the editor was playing when that call was
     * made.
     */
    public void resumeIfNeeded() {
        if (wasPlaying) {
            resumePlayer();
        }
    }

    /**
     * With no editor, wasPlaying keeps its previous value and pausePlayer does nothing.
     */
    public void suspendPlayback() {
        if (editor != null) {
            wasPlaying = editor.isPlaying();
        }
        pausePlayer();
    }

    /**
     * Ends the progress thread first, so it polls no released editor. The editor reference is
     * left non-null after onDestroy.
     */
    public void releaseEditor() {
        if (progressTask != null) {
            progressTask.stopPlayback();
        }
        if (editor != null) {
            editor.onDestroy();
        }
    }

    /**
     * Asks for confirmation only when the current page has unsaved changes. Either way, a running
     * crop is cancelled and the loading dialog closed before the activity finishes; any other
     * export is dropped when it ends (onExportComplete).
     */
    public void confirmQuit() {
        if (hasUnsavedChanges()) {
            new ConfirmDialog.ConfirmDialogBuilder(context)
                    .setMessage(R.string.video_edit_quit_dialog_msg)
                    .setNegativeText(R.string.dialog_delete_cancel).setPositiveText(R.string.dialog_edit_quit_confirm)
                    .setListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            if (exporting) {
                                cropper.cancel();
                            }
                            dismissLoadingOnUi();
                            ((Activity) context).finish();
                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onDismiss() {

                        }
                    }).build().show();
        } else {
            if (exporting) {
                cropper.cancel();
            }
            dismissLoadingOnUi();
            ((Activity) context).finish();
        }

    }

    public void onHostPause() {

    }

    public void onHostResume() {

    }

    private void finishActivity() {
        ((Activity) getContext()).finish();
    }

    /**
     * A live thread is told to forget its last position and reread the duration before it resumes.
     * A seek, rate change or replay is then picked up without starting a second thread.
     */
    public void startProgressTask() {
        if (progressTask != null && progressTask.isAlive()) {
            progressTask.resetLastPosition();
            progressTask.updateDuration();
            progressTask.resumePlayback();
        } else {
            progressTask = new EditPlayThread(progressCallback);
            progressTask.startPlayback();
        }
    }

    /**
     * Does nothing when the editor is absent or already paused. The progress thread is paused only
     * together with the editor.
     */
    protected void pausePlayer() {
        if (editor != null && editor.isPlaying()) {
            editor.pause();
            if (progressTask != null) {
                progressTask.pause();
            }
        }
    }

    /**
     * Mirror of pausePlayer: it resumes the progress thread only when the editor was actually
     * resumed.
     */
    private void resumePlayer() {
        if (editor != null && !editor.isPlaying()) {
            editor.resume();
            if (progressTask != null) {
                progressTask.resumePlayback();
            }
        }
    }

    /**
     * The loading dialog is shown first, and each branch is then responsible for closing it on
     * failure. Playback is paused so that the preview does not run during the export.
     */
    private void applyEdit() {
        loadingDialog.show();
        pausePlayer();
        switch (EditPage.fromIndex(editType)) {
            case TRIM:
                startCropTrim();
                break;
            case REMOVE_MIDDLE:
                // Selections shorter than 1000000 are refused here and in openPreview. For
                // example, a selection of 800000 shows the tip, closes the dialog and starts no
                // export.
                if (stateView.getSelectedDuration() < 1000000) {
                    ToastUtil.showToast(context, R.string.remove_middle_min_tips);
                    loadingDialog.dismiss();
                    return;
                }
                startRemoveMiddle();
                break;
            case MERGE:
                startMerge();
                break;
            case CROP:
                startCrop();
                break;
            case TIME:
                composeVideo();
                break;
        }

    }

    /**
     * Posts to the main handler, so that export callbacks arriving on other threads can close the
     * dialog.
     */
    private void dismissLoadingOnUi() {
        BaseApplication.getInstance()
                .getMainHandler()
                .post(() -> dismissLoading());
    }

    /**
     * Does nothing if the dialog is missing or already closed, so several failure paths may each
     * call it.
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


    /**
     * A nonzero return from compose, or a compose error, closes the loading dialog. Completion is
     * reported through onComposeCompleted.
     */
    private void composeVideo() {
        int ret = editor.compose(videoParam, outputPath, new AliyunIComposeCallBack() {
            @Override
            public void onComposeError(int errorCode) {
                Logger.logDebug(TAG, "Compose error, error code " + errorCode);
                dismissLoadingOnUi();
            }

            @Override
            public void onComposeProgress(int progress) {
                Logger.logDebug(TAG, "Compose progress " + progress + "%");
            }

            @Override
            public void onComposeCompleted() {
                Logger.logDebug(TAG, "Compose complete");
                onExportComplete();
            }
        });
        // This check runs on the caller's thread, the click handler, so the dialog is closed
        // directly. The callbacks use dismissLoadingOnUi instead.
        if (ret != 0) {
            Logger.logError(TAG, "Compose error, error code " + ret);
            dismissLoading();
        }
    }

    /**
     * Only the state view consumes activity results, so the host activity has to forward them
     * here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        stateView.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The toolbar is bound first so that it is brought in front of the surface and the other
     * views.
     */
    private void bindViews() {
        bindToolbar();
        surfaceContainer = findViewById(R.id.surface_view_container);
        playView = findViewById(R.id.play_view);
        progressView = findViewById(R.id.editor_progress_view);
        stateView = findViewById(R.id.editor_state_view);
        bottomView = findViewById(R.id.editor_bottom_view);
        opView = findViewById(R.id.editor_bottom_op_view);
        cropVideoView = findViewById(R.id.crop_video_view);

    }

    /**
     * The rotate label starts at 0 degrees, and the first page is entered at once so that the
     * state view, toolbar label and operation bar match before any tap.
     */
    private void setupBottomListeners() {
        String degree = String.format(context.getResources().getString(R.string.edit_rotate_degrees), 0);
        stateView.setRotateText(degree);
        switchEditType(EditPage.fromIndex(0).ordinal());
        bottomView.setOnItemClickListener(new EditorBottomView.OnItemClickListener() {
            @Override
            public void onItemClick(int index, final EditorBottomView.SelectCallback selectCallback) {
                // Tapping the page that is already active does nothing.
                if (editType == index) {
                    return;
                }
                // selectCallback is answered true only when the switch goes ahead. When the
                // confirm dialog is cancelled or dismissed, the callback gets no answer.
                if (!hasUnsavedChanges()) {
                    if (selectCallback != null) {
                        selectCallback.onResult(true);
                    }
                    switchEditType(index);
                } else {
                    new ConfirmDialog.ConfirmDialogBuilder(context).setMessage(R.string.video_edit_leaver_dialog_msg)
                            .setNegativeText(R.string.dialog_delete_cancel).setPositiveText(R.string.dialog_edit_quit_confirm)
                            .setListener(new ConfirmDialog.ConfirmDialogListener() {
                                @Override
                                public void onConfirm() {
                                    if (selectCallback != null) {
                                        selectCallback.onResult(true);
                                    }
                                    switchEditType(index);
                                }

                                @Override
                                public void onCancel() {

                                }

                                @Override
                                public void onDismiss() {

                                }
                            }).build().show();
                }
            }
        });
        // On the speed page, reset goes back to normal speed. On the trim, remove-middle and merge
        // pages it undoes one change and disables the button once nothing is left to undo. The
        // crop page has no reset action here.
        opView.setClickListener(new EditorBottomOPView.OperationListener() {
            @Override
            public void onReset() {
                if (EditPage.fromIndex(editType) == EditPage.TIME) {
                    resetSpeed();
                } else if (EditPage.fromIndex(editType) == EditPage.TRIM || EditPage.fromIndex(editType) == EditPage.REMOVE_MIDDLE || EditPage.fromIndex(editType) == EditPage.MERGE) {
                    if (stateView.isCurrentChanged()) {
                        stateView.undoCurrent();
                        if (!stateView.isCurrentChanged()) {
                            opView.setResetEnabled(false);
                        }
                    }
                }
            }

            @Override
            public void onPreview() {
                openPreview();
                Analytics.trackVideoEvent("VideoEidtViewPreCli", getCurrentTypeName());
                Analytics.trackVideo("VideoEditViewPreViewShow");
            }

            // Every page applies through applyEdit. The analytics event is tagged with the page
            // name from getCurrentTypeName.
            @Override
            public void onApply() {
                switch (EditPage.fromIndex(editType)) {
                    case TRIM:
                        applyEdit();
                        break;
                    case REMOVE_MIDDLE:
                        applyEdit();
                        break;
                    case MERGE:
                        applyEdit();
                        break;
                    case CROP:
                        applyEdit();
                        break;
                    case TIME:
                        applyEdit();
                        break;
                }
                Analytics.trackVideoEvent("VideoEidtViewDoCli", getCurrentTypeName());
            }
        });
        // A new speed rewinds to 0, stops, applies the rate over the whole duration and starts
        // playback again with the progress thread. Reset is enabled for any speed other than
        // exactly 1: choosing 1.5 enables it, and going back to 1 disables it.
        stateView.setSpeedListener(new EditorSpeederView.OnSpeedListener() {
            @Override
            public void onSpeedChanged(float s) {
                speed = s;
                progressView.setSpeed(speed);

                editor.resetEffect(EffectType.EFFECT_TYPE_TIME);

                editor.seek(0);
                editor.stop();
                editor.rate(speed, 0, editor.getDuration(), false);
                editor.play();
                editor.resume();
                startProgressTask();
                if (speed == 1) {
                    opView.setResetEnabled(false);
                } else {
                    opView.setResetEnabled(true);
                }
            }
        });
    }

    /**
     * Returns the empty string for any index that maps to none of the five pages.
     */
    private String getCurrentTypeName(){
        String type = "";
        switch (EditPage.fromIndex(editType)) {
            case TRIM:
                type = "TRIM";
                break;
            case REMOVE_MIDDLE:
                type = "REMOVE_MIDDLE";
                break;
            case MERGE:
                type = "MERGE";
                break;
            case CROP:
                type = "CROP";
                break;
            case TIME:
                type = "TIME";
                break;
        }
        return type;
    }
    /**
     * Acts only when the state view reports a change. It sets the progress bar and the state view
     * back to speed 1 and restarts playback from 0 at rate 1.
     */
    private void resetSpeed() {
        if (stateView.isCurrentChanged()) {
            progressView.setSpeed(1);
            stateView.resetSpeed();

            editor.seek(0);
            editor.stop();
            editor.rate(1, 0, editor.getDuration(), false);
            editor.play();
            editor.resume();
            startProgressTask();
        }
    }

    /**
     * Each page starts its own preview activity. The remove-middle page applies the same 1000000
     * minimum as applyEdit.
     */
    private void openPreview() {
        switch (EditPage.fromIndex(editType)) {
            case TRIM:
                VideoClipPreviewActivity.startPreviewWithParam(context, mediaInfos
                        .get(0), editType, stateView.getStartTime(), stateView.getEndTime(), outputPath, sourceUri, videoParam);
                break;
            case REMOVE_MIDDLE:
                if (stateView.getSelectedDuration() < 1000000) {
                    ToastUtil.showToast(context, R.string.remove_middle_min_tips);
                    return;
                }
                VideoClipPreviewActivity.startPreview(context, mediaInfos
                        .get(0), editType, stateView.getStartTime(), stateView.getEndTime(), outputPath);
                break;
            case MERGE:
                // The cast requires mediaInfos to be an ArrayList. Any other List type throws
                // ClassCastException here.
                VideoClipPreviewActivity.startMergePreview(context, (ArrayList<MediaInfo>) mediaInfos, editType, outputPath);
                break;
            case CROP:
                Intent intent = new Intent(context, VideoPreviewPartActivity.class);
                intent.putExtra("VIDEO_PATH", mediaInfos.get(0).path);
                intent.putExtra("VIDEO_CROP_RECT", cropVideoView.getCropRectByVideo());
                intent.putExtra("VIDEO_OUT_PATH",
                        outputPath);
                intent.putExtra("VIDEO_CROP_PARAM",
                        buildCropParam());
                context.startActivity(intent);
                break;
            case TIME:
                Intent speedIntent = new Intent(context, VideoSpeedPreviewActivity.class);
                // The video parameters reach the speed preview through the holder singleton rather
                // than the intent. The source is passed both as sourceUri and as the first media
                // path.
                VideoParamHolder.getInstance().setVideoParam(videoParam);
                speedIntent.putExtra("VIDEO_PATH", sourceUri);
                speedIntent.putExtra("VIDEO_SPEED", speed);
                speedIntent.putExtra("VIDEO_OUT_PATH", outputPath);
                speedIntent.putExtra("VIDEO_STR_PATH", mediaInfos.get(0).path);
                context.startActivity(speedIntent);
                break;

        }
    }


    /**
     * lastEditType must be updated before leaveEditType, which undoes the effects of the previous
     * page, and before enterEditType, which passes both pages to the state view.
     */
    private void switchEditType(int type) {
        lastEditType = editType;
        editType = type;
        leaveEditType();
        enterEditType();
        toolbar.setLeftText(getResources().getString(EditPage
                .fromIndex(type).getLabelRes(type)));
        opView.setEditType(type);
    }

    /**
     * The crop page asks the crop view whether the user has moved the crop. The trim,
     * remove-middle, merge and speed pages ask the state view. Any other index returns false.
     */
    private boolean hasUnsavedChanges() {
        boolean changed = false;
        switch (EditPage.fromIndex(editType)) {
            case TRIM:
            case REMOVE_MIDDLE:
            case MERGE:
                changed = stateView.isCurrentChanged();
                break;
            case CROP:
                changed = cropVideoView.isHaveOperated();
                break;
            case TIME:
                changed = stateView.isCurrentChanged();
                break;
        }
        return changed;
    }

    /**
     * The first switch cleans up the page being left: it resets the crop, puts speed back to 1, or
     * re-enables reset. The rest hides the crop view unless the new page is CROP and logs the
     * click for the new page.
     */
    private void leaveEditType() {
        switch (EditPage.fromIndex(lastEditType)) {
            case TRIM:
            case REMOVE_MIDDLE:
                opView.setResetEnabled(true);
                break;
            case CROP:
                cropVideoView.resetCrop();
                break;
            case TIME:
                resetSpeed();
                break;
        }
        if (EditPage.CROP != EditPage.fromIndex(editType)) {
            cropVideoView.setVisibility(GONE);
        }

        switch (EditPage.fromIndex(editType)) {
            case TRIM:
                Analytics.trackVideo("VideoEidtViewTrimCli");
                break;
            case REMOVE_MIDDLE:
                Analytics.trackVideo("VideoEidtViewMidCli");
                break;
            case MERGE:
                Analytics.trackVideo("VideoEidtViewMergeCli");
                break;
            case CROP:
                Analytics.trackVideo("VideoEidtViewCropCli");
                cropVideoView.setVisibility(VISIBLE);
                break;
            case TIME:
                Analytics.trackVideo("VideoEidtViewSpeedCli");
                break;
        }


    }

    /**
     * The state view is given both the new page and the previous one, so that it can switch its
     * panels. The crop view is shown only on CROP.
     */
    private void enterEditType() {
        stateView.switchType(EditPage.fromIndex(editType), EditPage.fromIndex(lastEditType));
        if (EditPage.CROP == EditPage.fromIndex(editType)) {
            cropVideoView.setVisibility(VISIBLE);
        } else {
            cropVideoView.setVisibility(GONE);
        }
    }

    /**
     * The right toolbar action applies the current page just like the apply button, and the left
     * action goes through the same quit confirmation as the back key.
     */
    private void setupToolbarListeners() {
        toolbar.setOnRightTextClickListener(new CommonToolbar.OnRightTextClickListener() {
            @Override
            public void onRightTextClick() {
                Analytics.trackVideo("VideoEidtViewSaveCli");
                applyEdit();
            }
        });
        toolbar.setOnLeftTextClickListener(new CommonToolbar.OnLeftTextClickListener() {
            @Override
            public void onLeftTextClick() {
                confirmQuit();
            }
        });
    }

    private void bindToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.bringToFront();
    }


    /**
     * A new editor and a new cropper are created on every call, and the cropper is wired to
     * cropCallback. If playView is missing, the method returns before init, leaving the editor
     * uninitialized.
     */
    private void createEditor(boolean needRestore) {
        editor = AliyunEditorFactory.creatAliyunEditor(sourceUri, editorCallback);
        sourcePartManager = editor.getSourcePartManager();
        cropper = AliyunCropCreator.createCropInstance(getContext());
        cropper.setCropCallback(cropCallback);
        if (playView == null) {
            return;
        }
        VideoDisplayMode scaleMode = videoParam.getScaleMode();
        int ret = editor.init(
                null,
                getContext().getApplicationContext());
        // Only when restoring, and only if the view has lost its texture, is the saved texture put
        // back. A failure there is printed and setup continues.
        if (needRestore && playView != null && playView.getSurfaceTexture() == null) {
            try {
                playView.setSurfaceTexture(surfaceTexture);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        editor.setDisplayView(playView);
        editor.setDisplayMode(scaleMode);
        editor.setVolume(volume);
        editor.setFillBackgroundColor(Color.BLACK);
        // The display settings are applied whatever init returned. A nonzero result shows the
        // failure toast and starts neither playback nor the progress thread.
        if (ret != 0) {
            toast = ToastHelper.showToast(getContext(), resources.getString(R.string.aliyun_svideo_editor_init_failed));
        } else {
            editor.play();
            startProgressTask();
        }
    }

    /**
     * Only onEnd acts: it loops playback by replaying from the start.
     */
    private EditorCallBack editorCallback = new EditorCallBack() {
        @Override
        public void onDataReady() {
        }

        @Override
        public void onError(int code) {
        }

        @Override
        public void onPlayProgress(long currentPlayTime, long currentStreamPlayTime) {
        }

        @Override
        public void onEnd(int state) {
            // Posting runs the replay and the progress restart on the UI thread.
            post(() -> replayFromStart());
        }

        private void replayFromStart() {
            editor.replay();
            startProgressTask();
        }

        @Override
        public int onTextureRender(int textureId, int width, int height) {
            return 0;
        }

        @Override
        public int onCustomRender(int textureId, int width, int height) {
            return 0;
        }
    };


    /**
     * Runs from the post in init, after layout, so the crop overlay is sized to the measured
     * playView. It reads mediaInfos, which must be set by then. Each crop change writes the new x
     * and y into the state view's label.
     */
    private void setupCropListener() {
        cropVideoView.setOnCropChangeListener(new CropVideoView.OnCropChangeListener() {
            @Override
            public void onCropChanged(int x, int y) {
                String cropSizeText = String.format(context.getResources().getString(R.string.cropped_size_edit_state), x,
                        y);
                stateView.setCropText(cropSizeText);
            }
        });
        cropVideoView.initCropByVideo(mediaInfos.get(0).path, playView.getMeasuredWidth(), playView.getMeasuredHeight());
    }


    /**
     * Clears the export flag and closes the loading dialog. It then broadcasts the output path on
     * the event bus, opens the finish screen and closes this activity. An export that ends after
     * the user quit is dropped with its file, as a cancelled crop is.
     */
    private void onExportComplete() {
        // Delete only this path: File.delete returns false and throws nothing when the file is
        // missing.
        if (((Activity) context).isFinishing()) {
            new File(outputPath).delete();
            return;
        }
        exporting = false;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingOnUi();
            }
        });
        MessageEvent messageEvent = new MessageEvent();
        messageEvent.message = outputPath;
        EventBusHelper.getInstance().post(messageEvent);
        Intent intent = new Intent(context, VideoFinishActivity.class);
        intent.putExtra("VIDEO_PATH", outputPath);
        context.startActivity(intent);
        finishActivity();
    }

    /**
     * Only the time range changes. The output keeps the source's width, height (elements 0 and 1
     * of getVideoInfo) and bitrate, and the start and end come from the state view's selection.
     */
    private void startCropTrim() {
        // exporting is the single in-progress flag for every export type, so a second request
        // during any export is ignored.
        if (exporting) {
            return;
        }
        String inputPath = mediaInfos.get(0).path;
        // Read from the first media file, which is the only input this export uses.
        int[] mediaInfo = VideoInfoUtils.getVideoInfo(inputPath);
        CropParam param = new CropParam();
        param.setInputPath(inputPath);
        param.setOutputPath(outputPath);
        param.setStartTime(stateView.getStartTime());
        param.setEndTime(stateView.getEndTime());
        Logger.logDebug(TAG, "startCropTrim, startTime = " + param.getStartTime() + ", endTime = " + param.getEndTime());

        param.setOutputWidth(mediaInfo[0]);
        param.setOutputHeight(mediaInfo[1]);
        param.setVideoBitrate(VideoInfoUtils.getVideoBitrate(inputPath));
        param.setFillColor(Color.BLACK);
        cropper.setCropParam(param);
        int ret = cropper.startCrop();
        // A negative return shows the error code and closes the loading dialog. exporting stays
        // false, so another attempt is allowed.
        if (ret < 0) {
            Toast.makeText(context, context.getString(R.string.aliyun_video_crop_error) + "错误码 ：" + ret, Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        exporting = true;
    }

    /**
     * Unlike the other exports, a merge error also resumes playback besides clearing the flag and
     * closing the dialog.
     */
    private void startMerge() {
        if (exporting) {
            return;
        }
        // All media files are merged, in list order, into outputPath.
        MediaProcessManager.getInstance().mergeVideos(mediaInfos, outputPath, new ExportCallback() {

            @Override
            public void onSuccess() {
                onExportComplete();
            }

            @Override
            public void onError(Throwable e) {
                exporting = false;
                dismissLoadingOnUi();
                resumePlayer();
            }

            @Override
            public void onProgress(int progress) {
                Logger.logDebug(TAG, "mergeVideo.onProgress, progress = " + progress);
            }

            @Override
            public void onStart() {

            }
        });
        exporting = true;
    }

    /**
     * Uses the first media file and the state view's selected start and end times. Success and
     * failure end the same way as the other exports.
     */
    private void startRemoveMiddle() {
        if (exporting) {
            return;
        }
        MediaProcessManager.getInstance().removeMiddle(mediaInfos.get(0).path, outputPath, stateView.getStartTime(), stateView.getEndTime(), new ExportCallback() {


            @Override
            public void onSuccess() {
                onExportComplete();
            }

            @Override
            public void onError(Throwable e) {
                exporting = false;
                dismissLoadingOnUi();
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {

            }
        });
        exporting = true;
    }

    /**
     * Shares its parameters with the crop preview through buildCropParam. A negative start result
     * is handled as in startCropTrim.
     */
    private void startCrop() {
        if (exporting) {
            return;
        }
        cropper.setCropParam(buildCropParam());
        int ret = cropper.startCrop();
        if (ret < 0) {
            Toast.makeText(context, context.getString(R.string.aliyun_video_crop_error) + "错误码 ：" + ret, Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        exporting = true;
    }

    /**
     * Shared by the trim and crop exports, since both use the one cropper. Errors and cancels
     * clear the flag and close the dialog, and completion goes to onExportComplete.
     */
    private CropCallback cropCallback = new CropCallback() {
        @Override
        public void onProgress(int progress) {
            Logger.logDebug(TAG, "cropCallback, onProgress progress = " + progress);
        }

        @Override
        public void onError(int errorCode) {
            exporting = false;
            dismissLoadingOnUi();
        }

        @Override
        public void onComplete(long taskId) {
            onExportComplete();
        }

        @Override
        public void onCancelComplete() {
            exporting = false;
            dismissLoadingOnUi();
        }
    };

    /**
     * The output size is the crop rectangle capped at the source size. With a 1080x1920 source and
     * a rectangle 1200 wide and 800 tall, the width is 1080 and the height is 800. The rectangle's
     * edges are truncated to ints, and the whole duration is kept.
     */
    private ParcelableCropParam buildCropParam() {
        String resPath = mediaInfos.get(0).path;
        int[] videoInfo = VideoInfoUtils.getVideoInfo(resPath);
        int defaultWidth = videoInfo[0];
        int defaultHeight = videoInfo[1];
        RectF rectF = cropVideoView.getCropRectByVideo();
        int cropWidth = (int) (rectF.right - rectF.left);
        int cropHeight = (int) (rectF.bottom - rectF.top);
        int outPutWidth = defaultWidth > cropWidth ? cropWidth : defaultWidth;
        int outPutHeight = defaultHeight > cropHeight ? cropHeight : defaultHeight;
        ParcelableCropParam param = new ParcelableCropParam();
        param.setOutputPath(outputPath);
        param.setInputPath(resPath);
        param.setOutputWidth(outPutWidth);
        param.setOutputHeight(outPutHeight);
        param.setCropRect(new Rect((int) rectF.left, (int)
                rectF.top, (int) rectF.right, (int) rectF.bottom));
        param.setStartTime(0);
        param.setEndTime(editor.getDuration());
        param.setScaleMode(VideoDisplayMode.SCALE);
        // The encoder settings come from videoParam. Scaling uses SCALE mode, with GPU use turned
        // off.
        param.setFrameRate(videoParam.getFrameRate());
        param.setGop(videoParam.getGop());
        param.setVideoBitrate(videoParam.getBitrate());
        param.setQuality(videoParam.getVideoQuality());
        param.setFillColor(Color.BLACK);
        param.setUseGPU(false);
        return param;
    }


    /**
     * Needs both editor and the first media file. It runs after each createEditor call so that the
     * views never keep a destroyed editor.
     */
    private void bindControllers() {
        progressView.bind(editor, progressCallback, playerListener);
        stateView.bindEditor(editor, mediaInfos.get(0), progressCallback, playerListener, timeChangeListener);
    }
}
