/*
 * Plays a video through the Aliyun editor at a speed taken from the launching intent, loops it,
 * and when the toolbar's right-side action is tapped composes the result into an output file.
 * initData reads the intent and the shared VideoParamHolder, then initEditor sizes the surface,
 * initialises the editor, applies the rate effect and starts playback. A Timer task runs every 10
 * ms, hops to the UI thread and moves the seek bar and position text while the editor plays. Play,
 * pause, seek and lifecycle callbacks all act on the one mAliyunEditor field. Compose callbacks
 * are posted to the main handler, where they close the dialog and then either show an error toast
 * or open VideoFinishActivity.
 */
package com.rendalia.screenrecorder.alivideo.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.format.DateUtils;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.editor.EditorCallBack;
import com.aliyun.editor.EffectType;
import com.aliyun.qupai.editor.AliyunIComposeCallBack;
import com.aliyun.qupai.editor.AliyunIEditor;
import com.aliyun.qupai.editor.impl.AliyunEditorFactory;
import com.aliyun.svideo.sdk.external.struct.common.AliyunVideoParam;
import com.aliyun.svideo.sdk.external.struct.common.VideoDisplayMode;
import com.rendalia.base.BaseApplication;
import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.base.BaseActivity;
import com.rendalia.base.eventbus.EventBusHelper;
import com.rendalia.base.eventbus.model.MessageEvent;
import com.rendalia.base.util.Logger;
import com.rendalia.base.util.DeviceUtils;
import com.rendalia.base.util.VideoInfoUtils;
import com.rendalia.base.widget.CommonToolbar;
import com.rendalia.base.widget.LoadingDialog;
import com.rendalia.screenrecorder.alivideo.R;
import com.rendalia.screenrecorder.alivideo.model.holder.VideoParamHolder;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频播放速度预览页
 */
public class VideoSpeedPreviewActivity extends BaseActivity {

    private CommonToolbar toolbar;
    private String outputPath;
    private Uri videoUri;
    private AliyunVideoParam videoParam;
    private SurfaceView surfaceView;
    private AliyunIEditor mAliyunEditor;
    /**
     * Created with the activity and cancelled in onDestroy; progressTask is scheduled on it at
     * most once, because startProgressTimer returns early while progressTask is set.
     */
    private Timer progressTimer = new Timer();
    private TimerTask progressTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView positionText;
    private TextView durationText;
    private SeekBar seekBar;
    private View coverView;
    /**
     * Last seek bar position as a fraction from 0 to 1, assuming the bar's max is 100; it is read
     * when the user lifts the finger.
     */
    private float seekFraction;
    private LoadingDialog progressDialog = null;
    /**
     * True from compose() until its success or failure handler runs, so the back paths know to
     * call cancelCompose.
     */
    private boolean mIsComposing = false;
    /**
     * Passed to setVolume once, during initEditor.
     */
    private int mMusicVolume = 50;
    /**
     * Playback rate from the VIDEO_SPEED extra, 1.0 when the extra is absent; initEditor applies
     * it over the whole clip, and it also scales seek targets.
     */
    private float speed = 1.0f;

    private RelativeLayout rootLayout;

    private String videoInfoPath;

    /**
     * Of these editor events only onEnd acts: it restarts playback so the preview loops.
     */
    private EditorCallBack mEditorCallBack = new EditorCallBack() {

        @Override
        public void onEnd(int state) {
            // replay is posted to the UI thread, where the rest of this activity's editor calls
            // are made.
            VideoSpeedPreviewActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mAliyunEditor.replay();
                }
            });
        }

        @Override
        public void onError(int code) {
        }

        @Override
        public void onDataReady() {
        }

        @Override
        public void onPlayProgress(long currentPlayTime, long currentStreamPlayTime) {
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

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_preview_speed;
    }

    @Override
    protected void initViews() {
        surfaceView = findViewById(R.id.surface);
        playButton = findViewById(R.id.ib_play);
        pauseButton = findViewById(R.id.ib_pause);
        positionText = findViewById(R.id.tv_position);
        durationText = findViewById(R.id.tv_duration);
        seekBar = findViewById(R.id.seekbar);
        coverView = findViewById(R.id.cover_cotroller);
        toolbar = findViewById(R.id.toolbar);
        rootLayout = findViewById(R.id.rl_root);

        // Stays up for the length of a compose; touching outside does not dismiss it, so only a
        // compose callback or an immediate failure closes it.
        progressDialog = new LoadingDialog(context);
        progressDialog.setCanceledOnTouchOutside(false);

        Analytics.trackVideo("VideoPreViewShow");
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Must run first: it fills videoParam from the shared holder, plus videoUri and
        // speed, which initEditor needs. The holder must hold a param before launch, or
        // setScaleMode below throws.
        readIntent(getIntent());
        videoParam.setScaleMode(VideoDisplayMode.SCALE);
        initEditor();
        // Tapping the video toggles the control cover and the toolbar together, keyed on the
        // cover's current visibility.
        surfaceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (coverView.getVisibility() == View.VISIBLE) {
                    coverView.setVisibility(View.GONE);
                    animateToolbar(View.GONE);
                } else {
                    coverView.setVisibility(View.VISIBLE);
                    animateToolbar(View.VISIBLE);
                }
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startPlay();
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pausePlay();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is treated as a value from 0 to 100, so 40 gives 0.4.
                seekFraction = (float) progress / 100;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The timer only updates the bar while the editor is playing, so pausing here
                // stops it from pulling the thumb away from the finger.
                mAliyunEditor.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mAliyunEditor != null) {
                    // The target is fraction × duration × speed: with 0.4, a duration of
                    // 10,000,000 and speed 2, it seeks to 8,000,000. Playback resumes after the
                    // seek if the editor is paused.
                    mAliyunEditor.seek((int) (seekFraction * mAliyunEditor.getDuration() * speed));
                    if (!mAliyunEditor.isPlaying()) {
                        mAliyunEditor.resume();
                    }
                }
            }
        });

        toolbar.setOnRightTextClickListener(new CommonToolbar.OnRightTextClickListener() {
            @Override
            public void onRightTextClick() {
                Analytics.trackVideo("VideoEditViewPreViewSaveCli");
                compose();
            }
        });
    }

    private void compose() {
        // Set before the call, so a back press during the compose cancels it.
        mIsComposing = true;
        progressDialog.show();
        // The result arrives through the callback. A nonzero return means the compose did not
        // start, and is handled as a failure here.
        int ret = mAliyunEditor.compose(videoParam, outputPath, new AliyunIComposeCallBack() {
            @Override
            public void onComposeError(int errorCode) {
                Logger.logDebug(className, "Compose error, error code " + errorCode);
                // Posted to the main handler so that the dialog and the toast are touched on the
                // UI thread.
                BaseApplication.getInstance().getMainHandler().post(() -> onComposeFailed(errorCode));
            }

            @Override
            public void onComposeProgress(int progress) {
                Logger.logDebug(className, "Compose progress " + progress + "%");
            }

            @Override
            public void onComposeCompleted() {
                Logger.logDebug(className, "Compose complete");
                // Success is routed through the main handler for the same reason, because
                // onComposeSuccess starts an activity and finishes this one.
                BaseApplication.getInstance().getMainHandler().post(() -> notifyComposeSuccess());
            }

            private void notifyComposeSuccess() {
                onComposeSuccess();
            }
        });
        if (ret != 0) {
            Logger.logError(className, "Compose error, error code " + ret);
            onComposeFailed(ret);
        }
    }

    /**
     * Closes the dialog and shows the code, so the user can save again.
     */
    private void onComposeFailed(int errorCode) {
        mIsComposing = false;
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Toast.makeText(context, context.getString(R.string.aliyun_video_crop_error) + "错误码 ："
                + errorCode, Toast.LENGTH_SHORT).show();
    }

    private void onComposeSuccess() {
        mIsComposing = false;
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Other screens learn of the new file through the event bus, with the output path as the
        // message, before the finish screen opens with the same path under VIDEO_PATH.
        MessageEvent event = new MessageEvent();
        event.message = outputPath;
        EventBusHelper.getInstance().post(event);

        Intent intent = new Intent(context, VideoFinishActivity.class);
        intent.putExtra("VIDEO_PATH", outputPath);
        context.startActivity(intent);
        // Finishing removes the preview from the back stack once the finish screen is launched.
        finish();
    }

    private void initEditor() {
        // The editor is built on videoUri and the callback, and the surface is resized before init
        // attaches the editor to it.
        mAliyunEditor = AliyunEditorFactory.creatAliyunEditor(videoUri, mEditorCallBack);
        adjustPreviewSize();

        VideoDisplayMode displayMode = videoParam.getScaleMode();
        // Display mode, volume and background colour are set whatever init returns; on a nonzero
        // result the speed effect and autoplay are skipped.
        int startResult = mAliyunEditor.init(surfaceView, getApplicationContext());
        mAliyunEditor.setDisplayMode(displayMode);
        mAliyunEditor.setVolume(mMusicVolume);
        mAliyunEditor.setFillBackgroundColor(Color.BLACK);

        if (startResult != 0) {
            return;
        }

        // Any earlier time effect is cleared first, and then the rate is applied from 0 to the
        // full duration, so the whole clip uses one speed.
        mAliyunEditor.resetEffect(EffectType.EFFECT_TYPE_TIME);
        mAliyunEditor.rate(speed, 0, mAliyunEditor.getDuration(), false);
        startPlay();
    }

    @Override
    public void onBackPressed() {
        // Cancels a running compose, releases the editor and nulls the field, so onDestroy and the
        // timer task skip it afterwards.
        super.onBackPressed();
        if (mIsComposing && mAliyunEditor != null) {
            mAliyunEditor.cancelCompose();
        }
        if (mAliyunEditor != null) {
            mAliyunEditor.onDestroy();
        }
        mAliyunEditor = null;
    }

    private void readIntent(Intent intent) {
        // The param comes from the shared holder, not the intent; VIDEO_PATH is read as a Uri
        // here, and VIDEO_STR_PATH is the file path used only to read the video's size.
        videoParam = VideoParamHolder.getInstance().getVideoParam();
        videoUri = intent.getParcelableExtra("VIDEO_PATH");
        speed = intent.getFloatExtra("VIDEO_SPEED", 1.0f);
        outputPath = intent.getStringExtra("VIDEO_OUT_PATH");
        videoInfoPath = intent.getStringExtra("VIDEO_STR_PATH");
    }


    private void adjustPreviewSize() {
        // Fits the video's aspect ratio inside the screen by setting the surface's layout width
        // and height.
        if (videoParam == null || surfaceView == null) {
            return;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();

        // The first two entries of getVideoInfo are read as the width and the height.
        int[] videoInfo = VideoInfoUtils.getVideoInfo(videoInfoPath);

        // E.g. with a 1080×1920 screen (ratio 0.5625) and a 1920×1080 video (ratio 1.78), the
        // screen is narrower, so the else branch gives width 1080 and height (int)(1080 / 1.78) =
        // 607; a 1080×1920 video on a 1440×1920 screen takes the first branch, with height 1920
        // and width 1080.
        int screenWidth = DeviceUtils.getScreenWidth(this);
        int screenHeight = DeviceUtils.getScreenHeight(this);
        int videoWidth = videoInfo[0];
        int videoHeight = videoInfo[1];
        int viewWidth;
        int viewHeight;
        //假定视频满屏
        if ((float) screenWidth / screenHeight > (float) videoWidth / videoHeight) {
            //视频最高需要和屏幕高度等高
            viewHeight = screenHeight;
            viewWidth = (int) (screenHeight * ((float) videoWidth / videoHeight));
        } else {
            //视频最宽时也只能和屏幕宽度一样宽
            viewWidth = screenWidth;
            viewHeight = (int) (screenWidth / ((float) videoWidth / videoHeight));
        }
        // The fields are written in place on the existing params object, and initEditor calls this
        // before the editor's init.
        layoutParams.width = viewWidth;
        layoutParams.height = viewHeight;
    }

    @Override
    public void back(View view) {
        // The toolbar back path does the same cleanup as onBackPressed: it cancels an active
        // compose and releases the editor.
        super.back(view);
        if (mIsComposing && mAliyunEditor != null) {
            mAliyunEditor.cancelCompose();
        }
        if (mAliyunEditor != null) {
            mAliyunEditor.onDestroy();
        }
        mAliyunEditor = null;
    }

    private void startPlay() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
        if (mAliyunEditor != null) {
            mAliyunEditor.resume();
            // Editor times are divided by 1,000,000 to get the seconds DateUtils.formatElapsedTime
            // expects, so they are in microseconds; 65,000,000 shows as 01:05.
            String duration = DateUtils.formatElapsedTime(mAliyunEditor.getDuration() / 1000000);
            durationText.setText(duration);
        }

        // Called on every play click and every resume, but the task is scheduled only the first
        // time.
        startProgressTimer();
    }

    private void startProgressTimer() {
        if (progressTask != null) {
            return;
        }
        // On each tick, position 2,500,000 of 10,000,000 sets the bar to 25 and the text to 00:02;
        // nothing changes while the editor is paused or null.
        progressTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mAliyunEditor != null && mAliyunEditor.isPlaying()) {
                                long currentPosition = mAliyunEditor.getCurrentPlayPosition();

                                seekBar.setProgress((int) ((float) currentPosition / mAliyunEditor.getDuration() * 100));
                                String currentText = DateUtils.formatElapsedTime(currentPosition / 1000000);
                                positionText.setText(currentText);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        };
        // Runs with no delay, then every 10 ms.
        progressTimer.schedule(progressTask, 0, 10);
    }

    private void pausePlay() {
        // The buttons swap even when the editor is null, so the UI still shows the paused state.
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
        if (mAliyunEditor != null) {
            if (mAliyunEditor.isPlaying()) {
                mAliyunEditor.pause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on the first show, so playback resumes whenever the activity comes
        // back to the foreground.
        startPlay();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer thread and releases the editor, unless a back action has already
        // released it.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        if (progressTask != null) {
            progressTask.cancel();
        }
        if (mAliyunEditor != null) {
            mAliyunEditor.onDestroy();
            mAliyunEditor = null;
        }
    }


    private void animateToolbar(int visibility) {
        final boolean show = visibility == View.VISIBLE;
        // Hiding slides the toolbar up by its own height and fades it to 0; showing moves it back
        // into place at alpha 0.5, not full opacity.
        float translationY = show ? 0 : -toolbar.getHeight();
        final float alpha = show ? 0.5f : 0;

        ViewCompat.animate(toolbar).alpha(alpha).translationY(translationY).setDuration(300).start();
    }
}
