/*
 * Plays a local video through a renderer that shows only a crop rectangle, then crops the file to
 * that rectangle when the user saves and opens the finish screen. The player is prepared in
 * initData, but frames reach the screen only after the texture becomes available, initRenderer
 * builds the renderer and its ready callback attaches the player to the renderer's SurfaceTexture.
 * The ready callback also starts a timer task that copies the play position into the seek bar and
 * time label. Saving passes the crop rectangle to the cropping SDK and tracks the job with the
 * cropping flag until one of the crop callbacks clears it.
 */
package com.rendalia.screenrecorder.alivideo.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.format.DateUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.crop.AliyunCropCreator;
import com.aliyun.crop.supply.AliyunICrop;
import com.aliyun.crop.supply.CropCallback;
import com.rendalia.base.BaseApplication;
import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.base.BaseActivity;
import com.rendalia.base.eventbus.EventBusHelper;
import com.rendalia.base.eventbus.model.MessageEvent;
import com.rendalia.base.util.Logger;
import com.rendalia.base.widget.CommonToolbar;
import com.rendalia.base.widget.LoadingDialog;
import com.rendalia.screenrecorder.alivideo.R;
import com.rendalia.screenrecorder.alivideo.edit.ParcelableCropParam;
import com.rendalia.screenrecorder.alivideo.gl.preview.VideoRenderer;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <br> 预览裁剪区域，保存时裁剪视频并进入完成页面
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class VideoPreviewPartActivity extends BaseActivity implements TextureView.SurfaceTextureListener {

    private String videoPath;
    /**
     * Crop area read from the intent; it is shared by the renderer preview and the cropping job.
     */
    private RectF cropRect;
    private String outputPath;
    private ParcelableCropParam cropParam;

    /**
     * Size reported by onSurfaceTextureAvailable; it must be set before initRenderer reads it.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    private TextureView textureView;
    private VideoRenderer renderer;
    private MediaPlayer mediaPlayer;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView positionText;
    private TextView durationText;
    private SeekBar seekBar;
    private View coverView;

    private TimerTask progressTask;
    private Timer timer = new Timer();
    /**
     * Last seek bar position as a fraction from 0 to 1, kept until the touch ends and the seek is
     * applied.
     */
    private float seekFraction;
    private LoadingDialog progressDialog = null;
    private CommonToolbar toolbar = null;

    private AliyunICrop cropper;
    /**
     * True from a successful startCrop until onError, onComplete or onCancelComplete clears it; it
     * blocks a second crop and decides whether leaving the screen cancels the job.
     */
    private boolean cropping = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_preview_part;
    }

    @Override
    protected void initViews() {
        textureView = findViewById(R.id.surface);
        playButton = findViewById(R.id.ib_play);
        pauseButton = findViewById(R.id.ib_pause);
        positionText = findViewById(R.id.tv_position);
        durationText = findViewById(R.id.tv_duration);
        seekBar = findViewById(R.id.seekbar);
        coverView = findViewById(R.id.cover_cotroller);
        toolbar = findViewById(R.id.toolbar);
        textureView.setSurfaceTextureListener(this);
        progressDialog = new LoadingDialog(context);
        progressDialog.setCanceledOnTouchOutside(false);
        Analytics.trackVideo("VideoPreViewShow");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // super.onBackPressed runs first, so a running crop is cancelled while the screen is
        // already finishing.
        if (cropping) {
            cropper.cancel();
        }
    }

    private void readIntent(Intent intent) {
        // These extra keys must match the ones the launching screen puts in the intent.
        videoPath = intent.getStringExtra("VIDEO_PATH");
        cropRect = intent.getParcelableExtra("VIDEO_CROP_RECT");
        outputPath = intent.getStringExtra("VIDEO_OUT_PATH");
        cropParam = intent.getParcelableExtra("VIDEO_CROP_PARAM");
    }

    private void cropVideo() {
        // A second tap on save while a job runs is ignored instead of starting another crop.
        if (cropping) {
            return;
        }

        progressDialog.show();
        // 键裁剪坐标告诉sdk
        cropParam.setCropRect(new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom));
        cropper.setCropParam(cropParam);
        int result = cropper.startCrop();
        // A negative result means the job never started, so cropping stays false and the error
        // code is shown in the toast.
        if (result < 0) {
            dismissProgress();
            Toast.makeText(context, context.getString(R.string.aliyun_video_crop_error) + "错误码 ："
                    + result, Toast.LENGTH_SHORT).show();
            return;
        }
        cropping = true;
    }

    @Override
    public void back(View view) {
        super.back(view);
        if (cropping) {
            cropper.cancel();
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        readIntent(getIntent());

        textureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cover controls and the toolbar are toggled together, so one tap on the video
                // shows or hides both.
                if (coverView.getVisibility() == View.VISIBLE) {
                    coverView.setVisibility(View.GONE);
                    animateToolbar(View.GONE);
                } else {
                    coverView.setVisibility(View.VISIBLE);
                    animateToolbar(View.VISIBLE);
                }
            }
        });

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(videoPath);
            // Looping keeps the preview repeating, and the synchronous prepare means the video
            // size and duration are known before the renderer is built.
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPlayback();
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pausePlayback();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress uses a 0 to 100 scale, the same scale the timer task writes, so
                // progress 50 gives 0.5.
                seekFraction = progress / 100f;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null) {
                    // The seek waits for the finger to lift; a fraction of 0.5 on a 60000 ms video
                    // seeks to 30000 ms, and playback then resumes.
                    mediaPlayer.seekTo((int) (seekFraction * mediaPlayer.getDuration()));
                    startPlayback();
                }
            }
        });

        toolbar.setOnRightTextClickListener(new CommonToolbar.OnRightTextClickListener() {
            @Override
            public void onRightTextClick() {
                Analytics.trackVideo("VideoEditViewPreViewSaveCli");
                cropVideo();
            }
        });

        cropper = AliyunCropCreator.createCropInstance(this);
        cropper.setCropCallback(cropCallback);
    }

    // ---------------------------------- 裁剪视频回调 -----------------------------------------

    private CropCallback cropCallback = new CropCallback() {
        // Crop callbacks change the cropping flag and the loading dialog, and onComplete also
        // navigates away.
        @Override
        public void onProgress(int progress) {
            Logger.logDebug(className, "cropCallback, onProgress progress = " + progress);
        }

        @Override
        public void onError(int errorCode) {
            cropping = false;
            dismissProgressLater();
        }

        @Override
        public void onComplete(long duration) {
            cropping = false;
            //          裁剪完成，跳转至视频分享页面,拼装视频路径
            dismissProgressLater();

            MessageEvent closeEvent = new MessageEvent();
            // The output path is broadcast on the event bus before the finish screen opens, so
            // listeners learn the saved file's path.
            closeEvent.message = outputPath;
            EventBusHelper.getInstance().post(closeEvent);

            Intent intent = new Intent(VideoPreviewPartActivity.this.context, VideoFinishActivity.class);
            intent.putExtra("VIDEO_PATH", outputPath);
            VideoPreviewPartActivity.this.context.startActivity(intent);
            finish();
        }

        @Override
        public void onCancelComplete() {
            cropping = false;
            dismissProgressLater();
        }
    };

    private void dismissProgressLater() {
        // Dismissal is posted to the main handler so the dialog is always touched from the UI
        // thread.
        BaseApplication.getInstance().getMainHandler().post(() -> dismissProgress());
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Play and pause only swap the two buttons and forward to the player; the null check lets the
     * buttons be tapped safely before a player exists.
     */
    private void startPlayback() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    private void pausePlayback() {
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // onSurfaceTextureAvailable fires only when the texture first becomes ready. A resume with
        // a texture already in place and no renderer yet builds the renderer here instead.
        if (textureView.isAvailable() && renderer == null) {
            initRenderer();
        }

        try {
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                // Returning to the screen resumes playback, and the IllegalStateException catch
                // covers a player in a state where isPlaying cannot be asked.
                startPlayback();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                pausePlayback();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Player, renderer, timer and progress task are each released here, which is why the ready
        // callback checks isDestroyed.
        super.onDestroy();

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        if (renderer != null) {
            renderer.release();
        }

        if (timer != null) {
            timer.cancel();
        }

        if (progressTask != null) {
            progressTask.cancel();
        }
    }

    /**
     * 显示/隐藏 toolbar
     */
    private void animateToolbar(final int visibility) {
        boolean visible = visibility == View.VISIBLE;
        // Hiding slides the toolbar up by its own height and fades it to 0; showing returns it to
        // 0 offset at half opacity.
        int transY = visible ? 0 : -toolbar.getHeight();
        float alpha = visible ? 0.5f : 0.0f;

        ViewCompat.animate(toolbar).alpha(alpha).translationY(transY).setDuration(300).start();
    }

    // ---------------------------------- 视频预览部分 -----------------------------------------

    /**
     * 初始化本地视频渲染环境
     */
    private void initRenderer() {
        // Needs the prepared player, because the renderer takes the video's width and height to
        // place the crop rectangle.
        renderer = new VideoRenderer(this, textureView.getSurfaceTexture(), surfaceWidth, surfaceHeight);
        renderer.setCropRect(cropRect);
        renderer.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        renderer.setRenderListener(new VideoRenderer.RenderListener() {
            @Override
            public void onRenderReady() {
                // A screen closed before the renderer got ready has released its player and timer.
                if (isDestroyed() || renderer.getSurfaceTexture() == null) {
                    return;
                }

                // The player draws into a Surface wrapping the renderer's SurfaceTexture rather
                // than into the view's texture directly.
                mediaPlayer.setSurface(new Surface(renderer.getSurfaceTexture()));
                startPlayback();

                // View text changes go through runOnUiThread so they land on the UI thread
                // whichever thread calls this listener.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Duration is turned into whole seconds first; 125000 ms becomes 125 and
                        // is shown as 02:05.
                        String duration = DateUtils.formatElapsedTime(mediaPlayer.getDuration() / 1000);
                        durationText.setText(duration);
                    }
                });

                // 更新进度
                progressTask = new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                        long pos = mediaPlayer.getCurrentPosition();
                                        // With pos 30000 of a 60000 ms video the fraction is 0.5
                                        // and the seek bar shows 50.
                                        float progress = (float) pos / mediaPlayer.getDuration();
                                        seekBar.setProgress((int) (100 * progress));
                                        String position = DateUtils.formatElapsedTime(pos / 1000);
                                        positionText.setText(position);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                };
                // Runs with no delay and then every 10 ms on the timer thread, each time posting
                // the update back to the UI thread.
                timer.schedule(progressTask, 0, 10);
            }
        });
        renderer.start();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Width and height are stored before initRenderer because it builds the renderer from
        // these fields.
        surfaceWidth = width;
        surfaceHeight = height;

        // 准备预览画面
        initRenderer();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself, leaving it
        // to whoever holds it.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
