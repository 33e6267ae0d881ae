/*
 * Plays a looping preview of one of three edits and, when the toolbar's right text is tapped,
 * exports the same edit to the output path. The launching bundle carries a preview type that
 * EditPage.fromIndex maps to TRIM, REMOVE_MIDDLE or MERGE. That one value decides which extras
 * parseArguments reads, which ExoPlayer source buildMediaSource builds, and which export
 * onSaveClicked starts. Trim exports go through an Aliyun crop instance and the other two through
 * MediaProcessManager. Each successful export ends in onExportComplete, and isProcessing with the
 * loading dialog is shared by all three so that only one export runs at a time.
 */
package com.rendalia.screenrecorder.alivideo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.aliyun.crop.AliyunCropCreator;
import com.aliyun.crop.struct.CropParam;
import com.aliyun.crop.supply.AliyunICrop;
import com.aliyun.crop.supply.CropCallback;
import com.aliyun.svideo.sdk.external.struct.common.AliyunVideoParam;
import com.rendalia.base.BaseApplication;
import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.base.BaseActivity;
import com.rendalia.base.eventbus.EventBusHelper;
import com.rendalia.base.eventbus.model.MessageEvent;
import com.rendalia.base.util.ActivityLauncher;
import com.rendalia.base.util.DeviceUtils;
import com.rendalia.base.util.Logger;
import com.rendalia.base.widget.CommonToolbar;
import com.rendalia.base.widget.LoadingDialog;
import com.rendalia.base.util.VideoInfoUtils;
import com.rendalia.screenrecorder.alivideo.R;
import com.rendalia.screenrecorder.alivideo.model.ExportCallback;
import com.rendalia.screenrecorder.alivideo.model.MediaInfo;
import com.rendalia.screenrecorder.alivideo.edit.MediaProcessManager;
import com.rendalia.screenrecorder.alivideo.effects.page.EditPage;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoClipPreviewActivity extends BaseActivity {

    private String TAG = "VideoTrimPreviewActivity";
    private PlayerView playerView = null;
    private CommonToolbar toolbar = null;
    private SimpleExoPlayer player = null;
    // 预览类型
    private int previewType = 0;

    private MediaInfo videoInfo = null;
    private String inputPath = null;
    private String outputPath = null;

    /**
     * Clip bounds, passed unchanged both to ClippingMediaSource, which takes positions in
     * microseconds, and to the crop and remove-middle exports.
     */
    private long startTime = 0L;
    private long endTime = 0L;

    private AliyunVideoParam videoParam = null;     //视频参数
    private Uri videoUri = null;                    //视频Uri
    private List<MediaInfo> videoList = null; //待合并视频列表
    private LoadingDialog progressDialog = null;
    /**
     * Set when an export starts and cleared on its failure or completion. All three save paths
     * return early while it is set.
     */
    private boolean isProcessing = false;

    /**
     * When the player controller hides, this slides the toolbar up by its own height and fades it
     * out over 300 ms; when the controller shows, it reverses that. For example, a 56 px toolbar
     * ends at translationY -56 with alpha 0.
     */
    private void setToolbarVisible(int visibility) {
        boolean isControllerVisible = visibility == View.VISIBLE;
        int toValue = isControllerVisible ? 0 : -toolbar.getHeight();
        float alpha = isControllerVisible ? 1 : 0;
        ViewCompat.animate(toolbar).alpha(alpha).translationY(toValue).setDuration(300).start();
    }

    /**
     * Registered on the player view in initPlayer, so toolbar visibility follows the playback
     * controls.
     */
    private PlayerControlView.VisibilityListener controllerVisibilityListener = this::setToolbarVisible;

    /**
     * For callers without a video Uri or parameters, which are then left out of the bundle.
     */
    public static void startPreview(Context from, MediaInfo info, int previewType, long startTime, long endTime, String output) {
        startPreviewWithParam(from, info, previewType, startTime, endTime, output, null, null);
    }

    /**
     * Bundles the clip and its bounds under the keys that parseArguments reads. The Uri and the
     * parameters are added only when non-null, so the TRIM branch reads them back as null
     * otherwise.
     */
    public static void startPreviewWithParam(Context from, MediaInfo info, int previewType, long startTime, long endTime, String output, Uri videoUri, AliyunVideoParam params) {
        Bundle bundle = new Bundle();
        bundle.putInt("PreviewType", previewType);
        bundle.putParcelable("VideoInfo", info);
        bundle.putLong("VideoStartTime", startTime);
        bundle.putLong("VideoEndTime", endTime);
        bundle.putString("VideoOutputPath", output);
        if (params != null) {
            bundle.putSerializable("VideoParam", params);
        }
        if (videoUri != null) {
            bundle.putParcelable("VideoPath", videoUri);
        }
        ActivityLauncher.start(from, VideoClipPreviewActivity.class, bundle);
    }

    /**
     * Merge launches carry only the list, the type and the output path, which is what the MERGE
     * branch of parseArguments reads.
     */
    public static void startMergePreview(Context from, ArrayList<MediaInfo> videoList, int previewType, String output) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("VideoPathList", videoList);
        bundle.putInt("PreviewType", previewType);
        bundle.putString("VideoOutputPath", output);
        ActivityLauncher.start(from, VideoClipPreviewActivity.class, bundle);
    }

    @Override
    protected void beforeCreate(Bundle savedInstanceState) {
        super.beforeCreate(savedInstanceState);
        applyImmersiveStatusBar(this);
    }

    /**
     * On Lollipop and later the layout extends under a transparent status bar. On KitKat the
     * translucent-status window flag is used instead, and older versions are left unchanged.
     */
    private void  applyImmersiveStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Full screen
                Window window = activity.getWindow();
                // LAYOUT_FULLSCREEN lets content draw behind the status bar, and LAYOUT_STABLE
                // keeps the insets the same when bar visibility changes.
                int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                window.getDecorView().setSystemUiVisibility(option);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // Fully transparent colour. The FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag added above
                // is what lets setStatusBarColor take effect.
                window.setStatusBarColor(0x00000000);
            } else {
                Window window = activity.getWindow();
                WindowManager.LayoutParams winParams = window.getAttributes();
                winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                window.setAttributes(winParams);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_clip_preview;
    }

    @Override
    protected void initViews() {
        bindViews();
        setupToolbarListener();
        Analytics.trackVideo("VideoPreViewShow");
    }

    private void setupToolbarListener() {
        toolbar.setOnRightTextClickListener(this::onSaveClicked);
    }

    private void onSaveClicked() {
        Analytics.trackVideo("VideoEditViewPreViewSaveCli");
        // The type read in readIntent picks the export. An index that maps to none of the three
        // cases throws.
        switch (EditPage.fromIndex(previewType)) {
            case TRIM:
                startTrimCrop();
                break;
            case REMOVE_MIDDLE:
                exportRemoveMiddle();
                break;
            case MERGE:
                exportMerge();
                break;
            default:
                throw new IllegalArgumentException("所传递参数type不对");
        }
    }

    /**
     * 使用阿里视频处理SDK进行裁剪和裁剪
     */
    private void startTrimCrop() {
        // isProcessing blocks a second export while one is running. It is cleared again on
        // completion, on the callback's error or when the crop does not start.
        if (isProcessing) {
            return;
        }
        isProcessing = true;
        progressDialog.show();

        // A new crop instance is created for each export. Its callback is attached before the
        // parameters are set and before startCrop is called.
        AliyunICrop crop = AliyunCropCreator.createCropInstance(context);
        crop.setCropCallback(new CropCallback() {
            @Override
            public void onProgress(int progress) {
                Logger.logDebug(TAG, "onProgress, progress = " + progress);
            }

            @Override
            public void onError(int errorCode) {
                Logger.logDebug(TAG, "onError, errorCode = " + errorCode);
                isProcessing = false;
                // Dismissal is posted through the application's main handler, so it runs on the
                // main thread whichever thread reports the error.
                postDismissProgress();
            }

            @Override
            public void onComplete(long duration) {
                onExportComplete();
            }

            @Override
            public void onCancelComplete() {
            }
        });

        // The first two entries of this array become the output width and height below. The
        // bitrate is read from the same input file.
        int[] mediaInfo = VideoInfoUtils.getVideoInfo(inputPath);

        CropParam cropParam = new CropParam();
        cropParam.setInputPath(inputPath);
        cropParam.setOutputPath(outputPath);
        cropParam.setStartTime(startTime);
        cropParam.setEndTime(endTime);
        Logger.logDebug(TAG, "startCropTrim, startTime = " + cropParam.getStartTime() + ", endTime = " + cropParam.getEndTime());
        cropParam.setOutputWidth(mediaInfo[0]);
        cropParam.setOutputHeight(mediaInfo[1]);
        cropParam.setVideoBitrate(VideoInfoUtils.getVideoBitrate(inputPath));
        cropParam.setFillColor(Color.BLACK);
        crop.setCropParam(cropParam);

        // On a negative result the flag and dialog are reset right away and the code is shown in a
        // toast. dismissProgress is called directly here rather than posted.
        int result = crop.startCrop();
        if (result < 0) {
            isProcessing = false;
            dismissProgress();
            Toast.makeText(context, context.getString(R.string.aliyun_video_crop_error) + "错误码 ：" + result, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Success path shared by all three exports. It clears the busy flag, posts the dialog
     * dismissal, publishes outputPath in a MessageEvent for event bus subscribers, and closes the
     * preview.
     */
    private void onExportComplete() {
        isProcessing = false;
        postDismissProgress();

        MessageEvent event = new MessageEvent();
        event.message = outputPath;
        EventBusHelper.getInstance().post(event);
        finish();
    }

    /**
     * Posting lets export callbacks request dismissal from any thread while the dialog itself is
     * only touched on the main thread.
     */
    private void postDismissProgress() {
        BaseApplication.getInstance().getMainHandler().post(this::dismissProgress);
    }

    private void dismissProgress() {
        // Both checks make the call do nothing before initData has created the dialog, or after it
        // has already been dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 去掉 startTime 到 endTime 之间的片段
     */
    private void exportRemoveMiddle() {
        if (isProcessing) {
            return;
        }
        isProcessing = true;

        // Here the dialog is shown by the manager's onStart callback rather than up front. On
        // error the flag is cleared and the preview closes; a failed merge, by contrast, keeps the
        // screen open.
        MediaProcessManager.getInstance().removeMiddle(inputPath, outputPath, startTime, endTime, new ExportCallback() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onSuccess() {
                onExportComplete();
            }

            @Override
            public void onError(Throwable t) {
                isProcessing = false;
                postDismissProgress();
                finish();
            }

            @Override
            public void onProgress(int progress) {
                Logger.logDebug(TAG, "onProgress, progress = " + progress);
            }
        });
    }

    private void exportMerge() {
        if (isProcessing) {
            return;
        }
        isProcessing = true;

        // Merges videoList in list order into outputPath. On error only the flag and dialog are
        // reset, so the preview stays open and save can be tapped again.
        MediaProcessManager.getInstance().mergeVideos(videoList, outputPath, new ExportCallback() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onSuccess() {
                onExportComplete();
            }

            @Override
            public void onError(Throwable t) {
                isProcessing = false;
                postDismissProgress();
            }

            @Override
            public void onProgress(int progress) {
                Logger.logDebug(TAG, "onProgress, progress = " + progress);
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // readIntent must run first because it fills the fields that buildMediaSource reads inside
        // initPlayer. The dialog is created before any save tap can show it.
        readIntent();
        initPlayer();
        progressDialog = new LoadingDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * With no intent or no extras, previewType stays 0 and the other fields stay null, and
     * initPlayer still builds a source from that default.
     */
    private void readIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        previewType = bundle.getInt("PreviewType");
        parseArguments(bundle);
    }

    private void parseArguments(Bundle bundle) {
        outputPath = bundle.getString("VideoOutputPath");
        // TRIM has no break, so after reading the Uri and the parameters it falls into the
        // REMOVE_MIDDLE branch and also reads VideoInfo, its path and both bounds.
        switch (EditPage.fromIndex(previewType)) {
            case TRIM:
                videoParam = (AliyunVideoParam) bundle.getSerializable("VideoParam");
                videoUri = bundle.getParcelable("VideoPath");
            case REMOVE_MIDDLE:
                videoInfo = bundle.getParcelable("VideoInfo");
                // For TRIM and REMOVE_MIDDLE the VideoInfo extra has to be present, since its path
                // is read at once.
                inputPath = videoInfo.path;
                startTime = bundle.getLong("VideoStartTime");
                endTime = bundle.getLong("VideoEndTime");
                break;
            case MERGE:
                videoList = bundle.getParcelableArrayList("VideoPathList");
                break;
            default:
                throw new IllegalArgumentException("所传递参数type不对");
        }
    }

    private void bindViews() {
        toolbar = findViewById(R.id.toolbar);
        playerView = findViewById(R.id.play_view);
    }

    private void initPlayer() {
        // Playback starts as soon as the source is prepared. The looping source repeats it until
        // the player is released in onDestroy.
        player = ExoPlayerFactory.newSimpleInstance(this);
        playerView.setControllerVisibilityListener(controllerVisibilityListener);

        playerView.setPlayer(player);
        MediaSource mediaSource = buildMediaSource();
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
    }

    /**
     * 构造播放内容的数据源
     */
    public MediaSource buildMediaSource() {
        // One data source factory serves every file source built below.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, getString(R.string.app_name)));

        LoopingMediaSource mediaSource = null;
        switch (EditPage.fromIndex(previewType)) {
            case TRIM:
                ExtractorMediaSource trimSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(new File(inputPath)));
                // Plays only the kept range. Because ClippingMediaSource takes microseconds,
                // startTime 1,000,000 and endTime 4,000,000 loop three seconds of the file.
                ClippingMediaSource clippingMediaSource = new ClippingMediaSource(trimSource, startTime, endTime);
                mediaSource = new LoopingMediaSource(clippingMediaSource);
                break;
            case REMOVE_MIDDLE:
                ExtractorMediaSource wholeSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(new File(inputPath)));

                // Plays what the removal keeps: from 0 to startTime, then from endTime to the end.
                // Multiplying duration by 1000 puts the end in the same unit as the bounds. For
                // example, a duration of 10,000 gives 10,000,000, so bounds of 2,000,000 and
                // 5,000,000 loop the 0–2 s part followed by the 5–10 s part.
                ClippingMediaSource beforeStart = new ClippingMediaSource(wholeSource, 0, startTime);
                ClippingMediaSource afterEnd = new ClippingMediaSource(wholeSource, endTime, videoInfo.duration * 1000);
                ConcatenatingMediaSource sources = new ConcatenatingMediaSource(beforeStart, afterEnd);
                mediaSource = new LoopingMediaSource(sources);
                break;
            case MERGE:
                ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource();
                // Files play back to back in list order, which mirrors the order mergeVideos
                // receives. An empty list gives an empty concatenation.
                for (MediaInfo media : videoList) {
                    ExtractorMediaSource fileSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(new File(media.path)));
                    concatenatingMediaSource.addMediaSource(fileSource);
                }
                mediaSource = new LoopingMediaSource(concatenatingMediaSource);
                break;
            default:
                throw new IllegalArgumentException("所传递参数type不对");
        }

        return mediaSource;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing and nulling the field makes any later call do nothing.
        releasePlayer();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
