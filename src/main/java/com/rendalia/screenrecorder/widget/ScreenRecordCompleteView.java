/*
 * Shows a window popup after a recording with the video's cover, and buttons to preview, edit,
 * delete or close. setVideoPath stores the path and starts decoding the first available frame on
 * an IO thread, which is shown on the main thread. Preview and edit launch activities with the
 * path or item info and then remove the popup through WindowViewManager. Delete first asks in a
 * confirm dialog, deletes the file on an IO thread, shows a toast, and posts an event tagged with
 * the path. setVideoItemInfo must be called before edit is tapped.
 */
package com.rendalia.screenrecorder.widget;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.aliyun.svideo.sdk.external.struct.common.VideoDisplayMode;
import com.aliyun.svideo.sdk.external.struct.common.VideoQuality;
import com.aliyun.svideo.sdk.external.struct.encoder.VideoCodecs;
import com.rendalia.base.base.permission.PermissionDialogHelper;
import com.rendalia.base.click.DebounceClickListener;
import com.rendalia.base.eventbus.EventBusHelper;
import com.rendalia.base.eventbus.model.EventMessage;
import com.rendalia.base.extras.VideoExtras;
import com.rendalia.base.model.MediaItem;
import com.rendalia.base.util.ActivityLauncher;
import com.rendalia.base.util.FileUtils;
import com.rendalia.base.util.Logger;
import com.rendalia.base.widget.CommonMessageConfirmView;
import com.rendalia.base.window.WindowViewManager;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.alivideo.model.VideoParam;
import com.rendalia.screenrecorder.alivideo.model.MediaInfo;
import com.rendalia.screenrecorder.alivideo.util.MediaInfoUtils;
import com.rendalia.screenrecorder.alivideo.ui.AliYunEditorActivity;
import com.rendalia.screenrecorder.alivideo.ui.VideoPreviewActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ScreenRecordCompleteView extends FrameLayout {
    private String tag = "ScreenRecordCompleteView";
    private View rootView = null;
    private ImageView videoFrameView = null;
    private ImageView shareView = null;
    private ImageView editView = null;
    private ImageView deleteView = null;
    private ImageView closeView = null;

    /**
     * videoItem feeds only the editor launch, and videoPath is used by cover decoding, preview and
     * delete.
     */
    private MediaItem videoItem = null;
    private String videoPath = null;
    private Disposable subscription = null;
    /**
     * One listener serves all six views and tells them apart by id; preview and edit remove the
     * popup right after launching, while delete keeps it open until the delete stream finishes.
     */
    private DebounceClickListener clickListener = new DebounceClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            int id = view.getId();
            if (R.id.video_frame_view == id) {
                openPreview();
                dismiss();
            } else if (R.id.preview_video_share == id) {
                shareVideo();
            } else if (R.id.preview_video_edit == id) {
                openEditor();
                dismiss();
            } else if (R.id.preview_video_delete == id) {
                showDeleteDialog();
            } else if (R.id.preview_video_window_close == id) {
                dismiss();
            } else if (R.id.root == id) {
                dismiss();
            }
        }
    };

    public ScreenRecordCompleteView(Context context) {
        super(context);
        initLayout(context);
    }

    private void initLayout(Context context) {
        inflate(context, R.layout.view_screenrecorder_complete, this);
        bindViews();
        // The share button is hidden whenever the permission helper reports support.
        if (PermissionDialogHelper.InstanceHolder.getInstance().isSupported()) {
            shareView.setVisibility(View.GONE);
        }
        setClickListeners();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the cover stream's subscription is stored. The delete stream's subscription is
        // dropped in its onSubscribe, so detaching never touches it.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    private void shareVideo() {
    }

    /**
     * The popup stays in place until the user answers; the confirm side removes the dialog before
     * the delete starts.
     */
    private void showDeleteDialog() {
        CommonMessageConfirmView dialog = new CommonMessageConfirmView(getContext());
        dialog.setClickListener(new CommonMessageConfirmView.OnConfirmClickListener() {
            @Override
            public void onLeftClick() {
                WindowViewManager.getInstance().removeView(dialog);
            }

            @Override
            public void onRightClick() {
                WindowViewManager.getInstance().removeView(dialog);
                deleteVideo();
            }
        });
        WindowViewManager.getInstance().addView(dialog);
    }

    private void loadCover() {
        // Decoding runs on the IO scheduler and showCover runs on the main thread, because the
        // ImageView can only be touched there.
        Observable.create(emitter -> decodeCover(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onNext(Object o) {
                        showCover((Bitmap) o);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        subscription = d;
                    }

                    public void showCover(Bitmap bitmap) {
                        Logger.logDebug(new Object[]{"onNext, bitmap = " + bitmap});
                        videoFrameView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.logError(tag + ", onError, e = " + e.toString());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Reads the duration, tries a frame at time 0, then steps 50 units at a time while below that
     * duration; e.g. duration "120" tries 0, 50 and 100.
     */
    private void decodeCover(ObservableEmitter emitter) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // An exception thrown inside Observable.create, such as a bad path here, reaches the
        // observer's onError, which only logs it.
        retriever.setDataSource(videoPath);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long durationTime = 0;
        // An empty or unparsable duration leaves durationTime at 0, so only the frame at time 0 is
        // tried.
        if (!TextUtils.isEmpty(duration)) {
            try {
                durationTime = Long.parseLong(duration);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        long time = 0;
        bitmap = retriever.getFrameAtTime(time);
        for (time += 50; bitmap == null && time < durationTime; time += 50) {
            bitmap = retriever.getFrameAtTime(time);
            if (bitmap != null) {
                break;
            }
        }
        // If no frame is found the stream completes without a value, and the view keeps whatever
        // image the layout gave it.
        if (bitmap != null) {
            emitter.onNext(bitmap);
        } else {
            Logger.logError(tag + ", Can't decode video cover");
        }
        emitter.onComplete();
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
        // The cover is decoded once its path is known.
        loadCover();
    }

    public void setVideoItemInfo(MediaItem videoItem) {
        this.videoItem = videoItem;
    }

    /**
     * The path is passed as a bundle extra, and FLAG_ACTIVITY_NEW_TASK lets a non-Activity context
     * start the activity.
     */
    private void openPreview() {
        Bundle bundle = new Bundle();
        bundle.putString(VideoExtras.VIDEO_PATH_KEY, videoPath);
        ActivityLauncher.start(getContext(), VideoPreviewActivity.class, bundle, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * videoItem must be set through setVideoItemInfo before edit is tapped, because fillMediaInfo
     * reads its fields directly.
     */
    private void openEditor() {
        Bundle bundle = new Bundle();
        VideoParam.Builder builder = new VideoParam.Builder();
        // Fixed editor settings: FILL display, 25 fps, GOP 10, bitrate 0, HD quality and the
        // hardware H264 codec.
        VideoParam editorParam = builder.setDisplayMode(VideoDisplayMode.FILL)
                .setFrameRate(25)
                .setGop(10)
                .setBitrate(0)
                .setVideoQuality(VideoQuality.HD)
                .setVideoCodec(VideoCodecs.H264_HARDWARE)
                .build();

        ArrayList<MediaInfo> mediaList = new ArrayList<>();
        MediaInfo mediaInfo = new MediaInfo();
        MediaInfoUtils.fillMediaInfo(videoItem, mediaInfo);
        mediaInfo.type = 1;
        mediaList.add(mediaInfo);
        editorParam.addMediaInfo(mediaInfo);

        // The editor gets the built param object and a list holding the single clip.
        bundle.putSerializable("video_param", editorParam.getParam());
        bundle.putParcelableArrayList("key_media_info", mediaList);
        ActivityLauncher.start(getContext(), AliYunEditorActivity.class, bundle, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void copyItemInfo(MediaItem videoItem, MediaInfo mediaInfo) {
        mediaInfo.videoId = videoItem.videoId;
        mediaInfo.mimeType = videoItem.mimeType;
        mediaInfo.duration = (int) videoItem.duration;
        mediaInfo.thumbPath = videoItem.thumbPath;
        mediaInfo.path = videoItem.path;
        mediaInfo.title = videoItem.title;
        mediaInfo.dateAdded = videoItem.dateAdded;
    }

    private void deleteVideo() {
        // The file work runs on the IO scheduler; toasts, the event post and dismiss run on the
        // main thread.
        Observable.create(emitter -> deleteFile(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onNext(Object o) {
                        onDeleteResult((Boolean) o);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    public void onDeleteResult(Boolean success) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failure and success both remove the popup after the toast.
                        ActivityLauncher.showToast(getContext(), R.string.video_delete_msg_failure, Toast.LENGTH_SHORT);
                        dismiss();
                    }

                    @Override
                    public void onComplete() {
                        // Subscribers learn of the deletion only on success, through the event tag
                        // holding the deleted path.
                        notifyVideoDeleted(videoPath);
                        ActivityLauncher.showToast(getContext(), R.string.video_delete_msg_success, Toast.LENGTH_SHORT);
                        dismiss();
                    }
                });
    }

    private void deleteFile(ObservableEmitter emitter) {
        // The delete result is emitted through onNext but does not decide the outcome; the
        // existence check below does.
        boolean deleted = FileUtils.deleteFile(videoPath);
        emitter.onNext(deleted);
        // Asks the media scanner to rescan the path so media listings reflect the removal; the
        // callback only logs.
        MediaScannerConnection.scanFile(getContext(), new String[]{videoPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                ScreenRecordCompleteView.onScanCompleted(path, uri);
            }
        });
        // A file that is still there ends the stream in an error.
        if (new File(videoPath).exists()) {
            emitter.onError(new IOException("Could not delete " + videoPath));
        } else {
            emitter.onComplete();
        }
    }

    private static void onScanCompleted(String path, Uri uri) {
        Logger.logDebug(new Object[]{"update success"});
    }

    /**
     * EventMessage carries the path as its tag, which is how listeners tell which video was
     * deleted.
     */
    private void notifyVideoDeleted(String path) {
        EventMessage msg = new EventMessage();
        msg.tag = path;
        EventBusHelper.getInstance().post(msg);
    }

    private void bindViews() {
        rootView = findViewById(R.id.root);
        videoFrameView = findViewById(R.id.video_frame_view);
        shareView = findViewById(R.id.preview_video_share);
        editView = findViewById(R.id.preview_video_edit);
        deleteView = findViewById(R.id.preview_video_delete);
        closeView = findViewById(R.id.preview_video_window_close);
    }

    private void setClickListeners() {
        rootView.setOnClickListener(clickListener);
        videoFrameView.setOnClickListener(clickListener);
        shareView.setOnClickListener(clickListener);
        editView.setOnClickListener(clickListener);
        deleteView.setOnClickListener(clickListener);
        closeView.setOnClickListener(clickListener);
    }

    /**
     * Removing this view through WindowViewManager also runs onDetachedFromWindow, which disposes
     * a cover decode still in progress.
     */
    private void dismiss() {
        WindowViewManager.getInstance().removeView(this);
    }
}
