/*
 * Shows a finished video, initially paused, with controls to open a full preview, show its info,
 * or delete it. The path comes from the VIDEO_PATH intent extra, and with no path the player is
 * never created. Deletion is confirmed in a dialog. The file is then deleted and rescanned on an
 * RxJava io thread, and once the file is gone an EventMessage tagged with the path is posted. The
 * activity also subscribes to EventMessage and finishes on any such message; it unregisters and
 * releases the player in onDestroy.
 */
package com.rendalia.screenrecorder.alivideo.ui;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.rendalia.base.base.BaseActivity;
import com.rendalia.base.base.permission.PermissionDialogHelper;
import com.rendalia.base.eventbus.EventBusHelper;
import com.rendalia.base.eventbus.model.EventMessage;
import com.rendalia.base.extras.VideoExtras;
import com.rendalia.base.util.ActivityLauncher;
import com.rendalia.base.util.FileUtils;
import com.rendalia.base.util.Logger;
import com.rendalia.base.widget.ConfirmDialog;
import com.rendalia.screenrecorder.alivideo.R;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoFinishActivity extends BaseActivity {

    private PlayerView playerView = null;
    private ImageView infoButton;
    private ImageView deleteButton;
    private SimpleExoPlayer player = null;
    /**
     * Null when the VIDEO_PATH extra is missing. Every click handler reads this field.
     */
    private String videoPath = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_finish;
    }

    @Override
    protected void initViews() {
        findViews();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy. readVideoPath must run before
        // preparePlayer, which returns early on a null path.
        registerEventBus();
        readVideoPath();
        preparePlayer();
        bindClickListeners();
    }

    /**
     * Any EventMessage closes this screen, whatever its tag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
        // player stays null when no path was given, hence the check.
        if (player != null) {
            player.release();
        }
    }

    private void bindClickListeners() {
        // Tapping the overlay above the video opens the full preview, passing the same path under
        // VideoExtras.VIDEO_PATH_KEY.
        playerView.getOverlayFrameLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(VideoExtras.VIDEO_PATH_KEY, videoPath);
                ActivityLauncher.start(context, VideoPreviewActivity.class, bundle);
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermissionDialogHelper.InstanceHolder.getInstance().showVideoInfoDialog(VideoFinishActivity.this, videoPath);
            }
        });

        deleteButton.setOnClickListener(this::onDeleteClicked);
    }

    private void onDeleteClicked(View v) {
        showDeleteDialog();
    }

    private void showDeleteDialog() {
        new ConfirmDialog.ConfirmDialogBuilder(context)
                .setMessage(com.rendalia.base.base.R.string.dialog_delete_video_msg)
                .setNegativeText(com.rendalia.base.base.R.string.dialog_delete_cancel)
                .setPositiveText(com.rendalia.base.base.R.string.dialog_delete_sure)
                .setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        // finish is called as soon as the background delete is started, without
                        // waiting for it to end.
                        requestDelete(videoPath);
                        finish();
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

    private void requestDelete(final String path) {
        Log.e(className, "deleteFile, thread = " + Thread.currentThread());
        // The result from onNext and any error are ignored. postDeletedEvent runs on completion,
        // which follows only a delete that leaves no file behind.
        Observable.<Boolean>create(emitter -> deleteAndScan(path, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        Log.e(className, "deleteFile, onSubscribe thread = " + Thread.currentThread());
                    }

                    @Override
                    public void onNext(Boolean result) {
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onComplete() {
                        postDeletedEvent(path);
                    }
                });
    }

    /**
     * Emits the delete result first, then asks the media scanner to rescan the path so the media
     * library drops the entry. scanFile returns without waiting for onScanComplete, so completion,
     * or an error when the file is still there, is signalled before the scan ends.
     */
    private void deleteAndScan(String path, ObservableEmitter<? super Boolean> emitter) {
        boolean result = FileUtils.deleteFile(path);
        emitter.onNext(result);
        //删除完成以后要更新媒体库
        MediaScannerConnection.scanFile(context, new String[]{path}, null, VideoFinishActivity::onScanComplete);
        // Whether the file still exists decides between error and completion, not the delete
        // result. A false result for a file that was already gone still completes.
        if (new File(path).exists()) {
            emitter.onError(new IOException("Could not delete " + path));
        } else {
            emitter.onComplete();
        }
    }

    /**
     * Being static, the scan callback keeps no reference to the activity, which has usually been
     * finished by the time the scan ends.
     */
    private static void onScanComplete(String path, Uri uri) {
        Logger.logDebug("update success");
    }

    private void postDeletedEvent(final String path) {
        EventMessage event = new EventMessage();
        // The tag carries the deleted path to subscribers.
        event.tag = path;
        EventBusHelper.getInstance().post(event);
    }

    private void readVideoPath() {
        videoPath = getIntent().getStringExtra("VIDEO_PATH");
    }

    private void findViews() {
        playerView = findViewById(R.id.play_view);
        infoButton = findViewById(R.id.iv_info);
        deleteButton = findViewById(R.id.iv_delete);
    }

    private void preparePlayer() {
        // Without a path neither the player nor a source is set up, so the player view stays
        // empty.
        if (videoPath == null) return;
        // The player is created only once. setPlayWhenReady(false) leaves the video paused until
        // it is played from the controls.
        if (player == null) {
            player = ExoPlayerFactory.newSimpleInstance(this);
            playerView.setPlayer(player);
            player.setPlayWhenReady(false);
        }

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, getString(R.string.app_name)));
        ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.fromFile(new File(videoPath)));

        // resetPosition false keeps the current position, and resetState true drops any previous
        // source and player state before the new one is prepared.
        player.prepare(videoSource, false, true);
    }

}
