/*
 * Plays one local video file with ExoPlayer and lets the user go back, open the file in the editor
 * or delete it. The path comes from the launching intent. preparePlayer builds the player and
 * media source on demand, and the lifecycle callbacks pair it with releasePlayer: onStart and
 * onStop above API 23, onResume and onPause otherwise. autoPlay, windowIndex and playbackPosition
 * form the shared resume state: releasePlayer and onSaveInstanceState write it, initData,
 * onRestoreInstanceState and preparePlayer read it, and resetPlaybackState clears it. Delete
 * removes the file on an IO thread, reports back on the main thread and posts an event; edit scans
 * the file and launches the editor with it.
 */
package com.rendalia.screenrecorder.alivideo.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.svideo.sdk.external.struct.common.VideoDisplayMode;
import com.aliyun.svideo.sdk.external.struct.common.VideoQuality;
import com.aliyun.svideo.sdk.external.struct.encoder.VideoCodecs;
import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.base.BaseActivity;
import com.rendalia.base.base.R;
import com.rendalia.base.base.permission.PermissionDialogHelper;
import com.rendalia.base.click.DebounceClickListener;
import com.rendalia.base.eventbus.EventBusHelper;
import com.rendalia.base.eventbus.model.EventMessage;
import com.rendalia.base.extras.VideoExtras;
import com.rendalia.base.model.MediaItem;
import com.rendalia.base.scanner.LocalVideoScanner;
import com.rendalia.base.util.ActivityLauncher;
import com.rendalia.base.util.FileUtils;
import com.rendalia.base.util.Logger;
import com.rendalia.base.widget.ConfirmDialog;
import com.rendalia.screenrecorder.alivideo.model.MediaInfo;
import com.rendalia.screenrecorder.alivideo.model.VideoParam;
import com.rendalia.screenrecorder.alivideo.util.MediaInfoUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class VideoPreviewActivity extends BaseActivity {
    private PlayerView playerView = null;
    /**
     * Used only when the launching intent carries no extras; when extras exist, readIntentExtras
     * overwrites this, with null if the path key is absent.
     */
    private String videoPath = "/sdcard/Movies/ScreenCaptures/test.mp4";
    /**
     * Non-null only between preparePlayer and releasePlayer; mediaSource is set and cleared
     * together with it, and preparePlayer reuses both while player is set.
     */
    private SimpleExoPlayer player = null;
    private MediaSource mediaSource = null;

    private View titleLayout = null;
    private ImageView backButton = null;
    private TextView titleText = null;
    private ImageButton shareButton = null;
    private ImageButton editButton = null;
    private ImageButton deleteButton = null;

    /**
     * 判断是否开启自动播放
     */
    private boolean autoPlay;

    /**
     * 起始窗口进度
     */
    private int windowIndex;

    /**
     * 播放位置
     */
    private long playbackPosition;

    /**
     * Set once a player error has prepared the player again.
     */
    private boolean preparedAfterError;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_preview;
    }

    @Override
    protected void initViews() {
        findViews();
        bindClickListeners();

        //analytics
        Analytics.trackVideo("VideoPreViewShow");
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // When the permission helper reports support, the share button is hidden before any click
        // can reach it.
        if (PermissionDialogHelper.InstanceHolder.getInstance().isSupported()) {
            shareButton.setVisibility(View.GONE);
        }
        // className is the tag passed to Logger by the lifecycle and player-listener logs below.
        className = "VideoPreviewActivity";
        readIntentExtras();

        autoPlay = true;
        playerView.requestFocus();
        // A fresh start clears the resume state, so preparePlayer neither seeks nor keeps a
        // position; a recreated activity instead restores the three values written by
        // onSaveInstanceState and continues at the same window, position and play or pause state.
        if (savedInstanceState == null) {
            resetPlaybackState();
        } else {
            autoPlay = savedInstanceState.getBoolean("auto_play");
            windowIndex = savedInstanceState.getInt("window");
            playbackPosition = savedInstanceState.getLong("position");
        }
        // The title is derived from videoPath by FileUtils, so it follows whatever
        // readIntentExtras left there.
        titleText.setText(FileUtils.getFileNameWithoutExtension(videoPath));
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // Both checks guard getExtras; if extras exist but lack VIDEO_PATH_KEY, getString yields
        // null and preparePlayer then returns without building anything.
        if (null != intent && null != intent.getExtras()) {
            videoPath = intent.getExtras().getString(VideoExtras.VIDEO_PATH_KEY);
        }
    }

    /**
     * bindClickListeners, called right after this in initViews, dereferences these views, so this
     * lookup must run first.
     */
    private void findViews() {
        playerView = findViewById(R.id.video_preview_playerView);
        titleLayout = findViewById(R.id.preview_title_layout);
        backButton = findViewById(R.id.action_back);
        shareButton = findViewById(R.id.title_video_share);
        editButton = findViewById(R.id.title_video_edit);
        deleteButton = findViewById(R.id.title_video_delete);
        titleText = findViewById(R.id.title_video_name);
    }

    /**
     * All four buttons share one listener, which dispatches on the clicked view's id.
     */
    private void bindClickListeners() {
        backButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
        editButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
    }

    /**
     * Builds the player and media source only while player is null; later calls only reapply the
     * saved window and position. Called from onStart/onResume, from the player view's
     * PlaybackPreparer and after the first player error. A null or empty path makes it a no-op.
     */
    private void preparePlayer() {
        if (TextUtils.isEmpty(videoPath)) {
            return;
        }
        if (player == null) {
            // The data source factory tags requests with a user agent built from the app name; the
            // extractor source reads the file through a file URI made from videoPath.
            DefaultDataSourceFactory dataSourceFactory =
                    new DefaultDataSourceFactory(this,
                            Util.getUserAgent(this, getResources().getString(R.string.app_name)));
            mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(new File(videoPath)));
            player = ExoPlayerFactory.newSimpleInstance(this);
            // The player listener, the preparer and the controller visibility listener are
            // attached only here, once per player instance.
            player.addListener(playerListener);
            playerView.setPlayer(player);
            playerView.setPlaybackPreparer(playbackPreparer);
            playerView.setControllerVisibilityListener(controllerVisibilityListener);
            // The first prepare uses the default position and the saved autoPlay; the prepare call
            // below runs again with the resume decision applied.
            player.prepare(mediaSource);
            player.setPlayWhenReady(autoPlay);
        }
        // Example: if releasePlayer saved window 0 and position 15000 ms, the rebuilt player seeks
        // to (0, 15000) and prepares with resetPosition false so the seek is kept; after
        // resetPlaybackState windowIndex is INDEX_UNSET, so there is no seek and resetPosition
        // true starts from the beginning.
        boolean haveResumePosition = windowIndex != C.INDEX_UNSET;
        if (haveResumePosition) {
            player.seekTo(windowIndex, playbackPosition);
        }
        player.prepare(mediaSource, !haveResumePosition, false);
    }

    /**
     * Kept as a field so preparePlayer can hand the same instance to each new player view binding;
     * controller show and hide drive the title bar animation.
     */
    private PlayerControlView.VisibilityListener controllerVisibilityListener = this::animateTitleBar;
    /**
     * 控制器显隐动画
     */
    private void animateTitleBar(int visibility) {
        final boolean toVisible = visibility == View.VISIBLE;
        // Hiding slides the bar up by its own height, e.g. a 144 px bar moves to -144 while fading
        // to alpha 0; showing returns it to 0 and alpha 1, each over 300 ms.
        int translationY = toVisible ? 0 : -titleLayout.getHeight();
        float alpha = toVisible ? 1.0f : 0.0f;

        ViewCompat.animate(titleLayout)
                .alpha(alpha)
                .translationY(translationY)
                .setDuration(300)
                .start();
    }

    /**
     * Lets the player view's controls call preparePlayer again, for example when the player has
     * gone idle after an error.
     */
    private PlaybackPreparer playbackPreparer = () -> preparePlayer();

    /**
     * Every callback except onPlayerError only writes a debug log under className.
     */
    private Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            Logger.logDebug(className, "onTimelineChanged");
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups,
                TrackSelectionArray trackSelections) {
            Logger.logDebug(className, "onTracksChanged");
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Logger.logDebug(className, "onLoadingChanged");
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Logger.logDebug(className, "onPlayerStateChanged");
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Logger.logDebug(className, "onRepeatModeChanged");
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Logger.logDebug(className, "onShuffleModeEnabledChanged");
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Logger.logDebug(className, "onPlayerError");
            // player is still non-null here, so preparePlayer reuses the existing player and media
            // source. Because the reset cleared windowIndex, it skips the seek. This is done once: a
            // source that fails again stays idle until the play button prepares it.
            resetPlaybackState();
            if (!preparedAfterError) {
                preparedAfterError = true;
                preparePlayer();
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            Logger.logDebug(className, "onPositionDiscontinuity");
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters parameters) {
            Logger.logDebug(className, "onPlaybackParametersChanged");
        }

        @Override
        public void onSeekProcessed() {
            Logger.logDebug(className, "onSeekProcessed");
        }
    };

    private DebounceClickListener clickListener = new DebounceClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            // Back finishes the activity; edit and delete each open their flow first and then
            // record an analytics event.
            int id = v.getId();
            if (R.id.action_back == id) {
                finish();
            } else if (R.id.title_video_share == id) {

            } else if (R.id.title_video_edit == id) {
                showEditDialog();

                //analytics
                Analytics.trackVideo("VideoPreViewEditCli");
            } else if (R.id.title_video_delete == id) {
                showDeleteDialog();

                //analytics
                Analytics.trackVideo("VideoPreViewDelCli");
            }
        }
    };

    /**
     * Only onConfirm acts; cancelling or dismissing leaves the file and the preview as they are.
     */
    private void showDeleteDialog() {
        new ConfirmDialog.ConfirmDialogBuilder(context).setMessage(R.string.dialog_delete_video_msg)
                .setNegativeText(R.string.dialog_delete_cancel)
                .setPositiveText(R.string.dialog_delete_sure)
                .setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        deleteVideo();
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onDismiss() {

                    }
                })
                .build()
                .show();
    }

    private void showEditDialog() {
        // Only videoPath is scanned; each result the scanner delivers goes straight to openEditor.
        LocalVideoScanner scanner = new LocalVideoScanner();
        scanner.scanFileAndFetch(context, scanner, (videoItemList, isFinish, isVideoChanged, isFirst) -> {
            openEditor(videoItemList, isFinish, isVideoChanged, isFirst);
        }, new String[]{videoPath});
    }

    /**
     * Only the first scanned item is sent to the editor, with type 1. A null or empty list
     * returns before launching and leaves the preview open. After a launch, this activity
     * finishes, so going back from the editor does not return here.
     */
    private void openEditor(List videoItemList, boolean isFinish, boolean isVideoChanged, boolean isFirst) {
        Bundle bundle = new Bundle();
        VideoParam videoParam = new VideoParam.Builder()
                .setRatioMode(3).setResolutionMode(2)
                .setCropEnabled(false).setDisplayMode(VideoDisplayMode.FILL)
                .setFrameRate(25).setGop(10).setBitrate(0)
                .setVideoQuality(VideoQuality.HD)
                .setVideoCodec(VideoCodecs.H264_HARDWARE)
                .build();
        ArrayList<MediaInfo> list = new ArrayList<>();
        MediaInfo info = new MediaInfo();
        // The guard runs after the builder and MediaInfo are created, so on empty input they are
        // discarded unused.
        if (null == videoItemList || videoItemList.size() == 0) {
            return;
        }
        // The raw list is cast on the assumption that its elements are MediaItem; fillMediaInfo
        // copies the item's fields into info.
        MediaInfoUtils.fillMediaInfo((MediaItem) videoItemList.get(0), info);

        info.type = 1;
        list.add(info);
        // The same MediaInfo goes both into videoParam and into the parcelable list, and the
        // editor receives them under "video_param" and "key_media_info".
        videoParam.addMediaInfo(info);
        bundle.putSerializable("video_param", videoParam.getParam());
        bundle.putParcelableArrayList("key_media_info", list);
        ActivityLauncher.start(context, AliYunEditorActivity.class, bundle);
        finish();
    }

    /**
     * Copies the scanned item's fields one by one; duration is narrowed by an int cast.
     */
    private void copyMediaInfo(MediaItem videoItem, MediaInfo mediaInfo) {
        mediaInfo.modifiedTime = videoItem.modifiedTime;
        mediaInfo.dateAdded = videoItem.dateAdded;
        mediaInfo.duration = (int) videoItem.duration;
        mediaInfo.path = videoItem.path;
        mediaInfo.videoId = videoItem.videoId;
        mediaInfo.selected = videoItem.selected;
        mediaInfo.mimeType = videoItem.mimeType;
        mediaInfo.thumbPath = videoItem.thumbPath;
        mediaInfo.title = videoItem.title;
    }

    /**
     * onComplete follows a delete that leaves no file behind, onError one that leaves it in place.
     * Both terminal callbacks finish the activity.
     */
    private void deleteVideo() {
        // create runs deleteVideoFile on the IO scheduler, and observeOn moves the callbacks to
        // the main thread so they can show a toast and finish the activity.
        Observable.<Boolean>create(emitter -> deleteVideoFile(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.logError("onSubscribe, thread = " + Thread.currentThread());
                    }

                    @Override
                    public void onNext(Boolean deleted) {
                        // The emitted deleteFile result is only logged; the outcome shown to the
                        // user comes from the terminal event.
                        Logger.logError("onNext, thread = " + Thread.currentThread() + ", deleted = " + deleted);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.logError("onError, thread = " + Thread.currentThread());
                        showToastResource(R.string.video_delete_msg_failure, Toast.LENGTH_SHORT);
                        finish();
                    }

                    @Override
                    public void onComplete() {
                        Logger.logError("onComplete, thread = " + Thread.currentThread());
                        showToastResource(R.string.video_delete_msg_success, Toast.LENGTH_SHORT);
                        // Only a completed delete posts the event, tagged with the deleted path.
                        notifyVideoDeleted(videoPath);
                        finish();
                    }
                });
    }

    /**
     * The file is removed first, then the media scanner is asked to rescan the same path so its
     * entry for the file is updated. scanFile is asynchronous, so the result is emitted without
     * waiting for the scan callback.
     */
    private void deleteVideoFile(ObservableEmitter<Boolean> emitter) {
        Logger.logError("subscribe, thread = " + Thread.currentThread());

        // The outcome is decided by the existence check below rather than by this return value, so
        // a path whose file is already gone also completes.
        emitter.onNext(FileUtils.deleteFile(videoPath));

        // The scan is requested after removal and regardless of whether removal worked.
        MediaScannerConnection.scanFile(context, new String[]{videoPath}, null, (path, uri) -> {
            onScanCompleted(path, uri);
        });
        if (new File(videoPath).exists()) {
            emitter.onError(new IOException("Could not delete " + videoPath));
        } else {
            emitter.onComplete();
        }
    }

    /**
     * Runs on the scanner's callback and only logs, so nothing waits on it.
     */
    private static void onScanCompleted(String path, Uri uri) {
        Logger.logDebug("update success");
    }

    /**
     * Only the tag is set, carrying the path, so receivers identify the deleted video by it.
     */
    private void notifyVideoDeleted(String videoPath) {
        EventMessage message = new EventMessage();
        message.tag = videoPath;
        EventBusHelper.getInstance().post(message);
    }

    @Override
    protected void beforeCreate(Bundle savedInstanceState) {
        super.beforeCreate(savedInstanceState);
        // Applied from beforeCreate, ahead of the rest of activity creation.
        setTransparentStatusBar(this);
    }

    private void setTransparentStatusBar(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                // From Lollipop, layout flags let content extend under the status bar, and
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor to take
                // effect; below KitKat the window is left unchanged.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                Window window = activity.getWindow();
                WindowManager.LayoutParams localLayoutParams = window.getAttributes();
                // On KitKat the translucent status flag is OR-ed into the existing flags, so other
                // window flags are kept.
                localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags);
                window.setAttributes(localLayoutParams);
            }
        }
    }

    /**
     * Above API 23 the player lives from onStart to onStop, because an activity can stay visible
     * while paused in multi-window mode.
     */
    @Override
    public void onStart() {
        super.onStart();
        Logger.logDebug(className, "onStart");
        if (Util.SDK_INT > 23) {
            preparePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    /**
     * Saves position through releasePlayer before the player is dropped, so the next onStart
     * resumes there.
     */
    @Override
    public void onStop() {
        super.onStop();
        Logger.logDebug(className, "onStop");
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    /**
     * Handles API 23 and below, and above 23 also retries when onStart left player null, for
     * example with an empty path, where preparePlayer returns again.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logDebug(className, "onResume");
        if ((Util.SDK_INT <= 23 || player == null)) {
            preparePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    /**
     * Mirrors onResume for API 23 and below, where the player is released as soon as the activity
     * pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.logDebug(className, "onPause");
        if (Util.SDK_INT <= 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logDebug(className, "onDestroy");

    }

    // Activity input
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // See whether the player view wants to handle media or DPAD keys events.
        return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    // Activity lifecycle

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving first writes live values when a player exists; if it was already released, the
        // fields still hold what releasePlayer saved.
        savePlaybackState();

        outState.putBoolean("auto_play", autoPlay);
        outState.putInt("window", windowIndex);
        outState.putLong("position", playbackPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Sets the same three values initData already read from the bundle, overwriting the resume
        // state with the saved one.
        super.onRestoreInstanceState(savedInstanceState);
        autoPlay = savedInstanceState.getBoolean("auto_play");
        windowIndex = savedInstanceState.getInt("window");
        playbackPosition = savedInstanceState.getLong("position");
    }

    private void resetPlaybackState() {
        autoPlay = true;
        // INDEX_UNSET makes preparePlayer skip the seek and reset the position; TIME_UNSET marks
        // that no position is known.
        windowIndex = C.INDEX_UNSET;
        playbackPosition = C.TIME_UNSET;
    }

    private void savePlaybackState() {
        if (player != null) {
            autoPlay = player.getPlayWhenReady();
            windowIndex = player.getCurrentWindowIndex();
            // The content position is clamped at 0, so a negative value is never stored as the
            // resume position.
            playbackPosition = Math.max(0, player.getContentPosition());
        }
    }

    /**
     * mediaSource is dropped together with the player, so the next preparePlayer rebuilds both.
     * The playback state is saved first, so playback resumes where it was.
     */
    private void releasePlayer() {
        if (player != null) {
            savePlaybackState();
            player.release();
            player = null;
            mediaSource = null;
        }
    }
}
