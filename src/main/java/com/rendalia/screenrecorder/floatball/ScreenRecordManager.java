/*
 * Runs one screen-recording session as a process-wide singleton. It obtains a MediaProjection from
 * stored launch data, builds video and optional audio settings from RecordConfig, and starts a
 * RecordEvents recorder that writes a timestamped MP4 into the record directory. The recorder's
 * callbacks keep a seconds counter that carries across pauses, rebuild the ongoing notification,
 * and pass each event on to registered listeners. After a clean stop the file is scanned, and its
 * first media item is shown in a floating completion view once overlay permission exists. Static
 * helpers seed the default codec, quality and screen settings that later builds read back.
 */
package com.rendalia.screenrecorder.floatball;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.RemoteViews;

import com.rendalia.base.BaseApplication;
import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.base.permission.PermissionManager;
import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.extras.VideoExtras;
import com.rendalia.base.model.MediaItem;
import com.rendalia.base.scanner.LocalVideoScanner;
import com.rendalia.base.task.RxManager;
import com.rendalia.base.ui.TransparentEmptyPermissionActivity;
import com.rendalia.base.util.ActivityLauncher;
import com.rendalia.base.util.DeviceUtils;
import com.rendalia.base.util.Logger;
import com.rendalia.base.util.NotificationUtils;
import com.rendalia.base.util.TemplatePrefs;
import com.rendalia.base.util.TimeUtils;
import com.rendalia.base.window.WindowViewManager;
import com.rendalia.screenrecorder.AudioConfig;
import com.rendalia.screenrecorder.ProfileParser;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.RecordEvents;
import com.rendalia.screenrecorder.VideoConfig;
import com.rendalia.screenrecorder.encoder.CodecQuery;
import com.rendalia.screenrecorder.encoder.RecordConfig;
import com.rendalia.screenrecorder.service.ScreenRecorderService;
import com.rendalia.screenrecorder.ui.MainActivity;
import com.rendalia.screenrecorder.ui.TransparentScreenRecordActivity;
import com.rendalia.screenrecorder.widget.ScreenRecordCompleteView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages the overall flow of recording screen and audio.
 */
public class ScreenRecordManager {

    private static String TAG = ScreenRecordManager.class.getSimpleName();
    /**
     * Created lazily by getInstance; every static helper that needs instance state goes through
     * it.
     */
    private static ScreenRecordManager instance;

    /**
     * Application context, so the manager never holds an Activity past its lifetime.
     */
    private Context context = null;
    private MediaProjectionManager projectionManager = null;
    /**
     * Set by setMediaProjection and cleared by stopRecording; startRecording builds a recorder
     * only while this is non-null.
     */
    private MediaProjection mediaProjection = null;
    /**
     * Non-null for the whole session, paused or not; isRecording and the notification layout both
     * branch on it.
     */
    private RecordEvents recorder;
    /**
     * Created on the first addListener call. Copy-on-write lets a listener add or remove listeners
     * while a notify loop is iterating.
     */
    private List<RecordEvents.RecordEventListener> listeners;

    /**
     * Screen densityDpi passed to every RecordEvents built; persisted through RecordConfig.
     */
    private int screenDensity = 1;
    /**
     * Screen height divided by width, as computed in initScreenSettings; parseSize multiplies the
     * chosen height by it to derive the width.
     */
    private float aspectRatio = 1.77F;

    // for video progress
    private long recordStartTime = 0;
    /**
     * elapsedRealtime in ms of the last progress dispatch to listeners; 0 lets the first tick
     * through at once.
     */
    private long lastShowTime = 0;
    /**
     * Seconds into the current recording segment at the latest tick; onPaused adds it to
     * totalSeconds.
     */
    private long lastShowSeconds = 0;
    /**
     * Seconds banked from segments that ended in a pause; each progress dispatch reports this plus
     * the current segment.
     */
    private long totalSeconds = 0;

    private LocalVideoScanner videoQuery;
    /**
     * Read only by buildRecorder: when false no AudioConfig is created and the recording has no
     * audio track.
     */
    private boolean audioEnabled = false;

    private boolean countingDown = false;

    private boolean overlayShown = false;

    private long elapsedBase = 0;

    /**
     * Synchronized so two threads calling it first still share one instance.
     */
    public static synchronized ScreenRecordManager getInstance() {
        if (instance == null) {
            instance = new ScreenRecordManager();
        }
        return instance;
    }

    /**
     * Restores the persisted ratio and density, falling back to 1.77 for the ratio when none is
     * stored.
     */
    private ScreenRecordManager() {
        context = BaseApplication.getInstance();
        projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        aspectRatio = RecordConfig.getScreenRatio(1.77F);
        screenDensity = RecordConfig.getScreenDensity();

        RxManager.createObservable(this::onEnvironmentReady);
        videoQuery = new LocalVideoScanner();
    }

    /**
     * If getMediaProjection throws, the exception is printed and mediaProjection keeps its
     * previous value.
     */
    public void setMediaProjection(int resultCode, Intent data) {
        try{
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public MediaProjectionManager getMediaProjectionManager() {
        return projectionManager;
    }

    /**
     * Persisted as well, so a fresh instance reads the same ratio back in its constructor.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        RecordConfig.setScreenRatio(aspectRatio);
    }

    public void setScreenDensity(int screenDensity) {
        this.screenDensity = screenDensity;
        RecordConfig.setScreenDensity(screenDensity);
    }

    public boolean isOverlayShown() {
        return overlayShown;
    }

    public void setOverlayShown(boolean overlayShown) {
        this.overlayShown = overlayShown;
    }

    public boolean isCountingDown() {
        Logger.logDebug(TAG, "isInCountDown = " + countingDown);
        return countingDown;
    }

    public void setCountingDown(boolean countingDown) {
        this.countingDown = countingDown;
    }

    /**
     * Duplicates are skipped through the contains check, so one listener is never notified twice
     * per event.
     */
    public void addListener(RecordEvents.RecordEventListener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Does nothing when no listener has ever been added.
     */
    public void removeListener(RecordEvents.RecordEventListener listener) {
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
    }

    /**
     * Builds the recorder and attaches the internal listener that keeps the timers, the
     * notification and the external listeners in step with the recorder's own events.
     */
    private RecordEvents createRecorder(MediaProjection projection, VideoConfig videoConfig, AudioConfig audioConfig, final File outputFile) {
        RecordEvents recorder = new RecordEvents(context, videoConfig, audioConfig, screenDensity, projection, outputFile.getAbsolutePath());
        recorder.addListener(new RecordEvents.RecordEventListener() {
            @Override
            public void onStopped(Throwable error, String filePath) {
                Logger.logDebug(TAG, "onStop, videoPath = " + filePath);

                // Clears recorder and projection first, so the notification built below shows the
                // idle buttons. resetTimers zeroes the counters for the next session.
                stopRecording();
                resetTimers();

                if (error != null) {
                    Logger.logError("Recorder error ! See logcat for more details");
                    error.printStackTrace();
                    // A failed recording leaves no file behind, so nothing is scanned or offered
                    // to the user.
                    outputFile.delete();
                } else {
                    Handler handler = BaseApplication.getInstance().getMainHandler();
                    // The scan waits for the number of milliseconds returned by
                    // DeviceUtils.getDeviceFlag(). On error the file is deleted and never
                    // scanned.
                    handler.postDelayed(() -> onVideoSaved(outputFile), DeviceUtils.getDeviceFlag());
                }
                // External listeners hear the stop in both outcomes, before the delayed scan has
                // run.
                notifyListenersStopped(error, filePath);
                showOngoingNotification();
            }

            private void onVideoSaved(File outputFile) {
                queryVideoInfo(outputFile.getAbsolutePath());
            }

            @Override
            public void onPaused() {
                // Zeroing the base makes the next onProgress use its own timestamp as the new
                // segment start. Example: stop at 12 s, resume, first tick shows 12 + 0.
                recordStartTime = 0;
                totalSeconds += lastShowSeconds;
                showOngoingNotification();
                notifyListenersPaused();
            }

            @Override
            public void onStarted() {
                showOngoingNotification();
                notifyListenersStarted();
            }

            @Override
            public void onProgress(long presentationTimeUs) {
                // First tick of a session or after a pause sets the base, so each segment counts
                // from zero.
                if (recordStartTime <= 0) {
                    recordStartTime = presentationTimeUs;
                }
                // Example: base 5,000,000 us and tick at 8,500,000 us give
                // microsToSeconds(3,500,000) for this segment.
                long seconds = TimeUtils.microsToSeconds(presentationTimeUs - recordStartTime);
                lastShowSeconds = seconds;

                long now = SystemClock.elapsedRealtime();
                // lastShowSeconds is updated on every tick, but listeners hear progress at most
                // once per 1000 ms of elapsedRealtime. This keeps the value onPaused adds exact
                // while limiting callbacks.
                if (now - lastShowTime < 1000) {
                    return;
                }

                Logger.logDebug(TAG, "lastShowTimeTotal = " + totalSeconds + " Seconds, lastShowTime = " + lastShowSeconds + ", show = " + (totalSeconds + seconds));
                notifyListenersProgress(totalSeconds + seconds);

                // Stamped after the dispatch, so the next one waits at least 1000 ms from here.
                lastShowTime = SystemClock.elapsedRealtime();
            }
        });
        return recorder;
    }

    /**
     * Scans the saved path with the shared scanner; the result arrives in onVideoInfoQueried.
     */
    private void queryVideoInfo(final String videoPath) {
        videoQuery.scanFileAndFetch(context, videoQuery,
                (itemList, isQueryCorpList, isLoadCorpList, isDelete) ->
                        onVideoInfoQueried(videoPath, itemList, isQueryCorpList, isLoadCorpList, isDelete),
                new String[]{videoPath});
    }

    private void onVideoInfoQueried(String videoPath, List<MediaItem> videoItemInfoList, boolean isQueryCorpList, boolean isLoadCorpList, boolean isDelete) {
        // An empty or null scan result ends the flow; no completion view is shown.
        if (videoItemInfoList == null || videoItemInfoList.size() == 0) {
            Logger.logDebug(TAG, "videoItemInfoList is null or size is 0");
            return;
        }
        // Only the first item is used, and the window work is posted to the main handler.
        MediaItem item = videoItemInfoList.get(0);
        Handler handler = BaseApplication.getInstance().getMainHandler();
        handler.post(() -> showOverlayOrRequestPermission(item, videoPath));
    }

    /**
     * With overlay permission the view shows at once. Otherwise a grant listener is registered, a
     * permission activity is launched, and the view appears only from onGranted.
     */
    private void showOverlayOrRequestPermission(MediaItem item, String videoPath) {
        if (PermissionManager.getInstance().canDrawOverlays(BaseApplication.getInstance())) {
            showRecordingFloat(item, videoPath);
        } else {
            TransparentEmptyPermissionActivity.setListener(new TransparentEmptyPermissionActivity.GrantedListener() {
                @Override
                public void onGranted() {
                    // The persisted flag limits the FloatSuccess analytics event to the first
                    // grant ever.
                    if (!TemplatePrefs.getBoolean("ConstFloatPermission", false)) {
                        TemplatePrefs.putBoolean("ConstFloatPermission", true);
                        Analytics.trackFloatEvent("FloatSuccess", "1");
                    }

                    showRecordingFloat(item, videoPath);
                }
            });

            Resources resources = BaseApplication.getInstance().getResources();
            Bundle params = new Bundle();
            params.putString("Title", resources.getString(R.string.title_overlay_permission));
            params.putString("Content", resources.getString(R.string.content_overlay_permission));
            // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
            // context, not an Activity.
            ActivityLauncher.start(BaseApplication.getInstance(), TransparentEmptyPermissionActivity.class, params, Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    /**
     * Path and item are set before the view is added to the window manager.
     */
    private void showRecordingFloat(MediaItem item, String videoPath) {
        ScreenRecordCompleteView floatView = new ScreenRecordCompleteView(context);
        floatView.setVideoPath(videoPath);
        floatView.setVideoItemInfo(item);
        WindowViewManager.getInstance().addView(floatView);
    }

    /**
     * Called on start, pause and stop; the callback fills the buttons from the recorder state at
     * that moment.
     */
    public void showOngoingNotification() {
        NotificationUtils.showNotification(context, R.layout.layout_recording_ongoing, rv -> updateNotificationActions(rv));
    }

    private void notifyListenersStarted() {
        if (listeners == null) {
            return;
        }
        for (RecordEvents.RecordEventListener listener : listeners) {
            listener.onStarted();
        }
    }

    private void notifyListenersProgress(long seconds) {
        if (listeners == null) {
            return;
        }
        for (RecordEvents.RecordEventListener listener : listeners) {
            listener.onProgress(seconds);
        }
    }

    private void notifyListenersPaused() {
        if (listeners == null) {
            return;
        }
        for (RecordEvents.RecordEventListener listener : listeners) {
            listener.onPaused();
        }
    }

    private void notifyListenersStopped(Throwable error, String filePath) {
        if (listeners == null) {
            return;
        }
        for (RecordEvents.RecordEventListener listener : listeners) {
            listener.onStopped(error, filePath);
        }
    }

    /**
     * Two layouts. Idle (no recorder): continue, home and settings. Active: stop, combined
     * settings, and either pause or continue depending on recorder.isPaused. Service actions are
     * told apart by codes 100 to 103.
     */
    private void updateNotificationActions(RemoteViews rv) {
        Context context = BaseApplication.getInstance();

        if (recorder == null) {
            Logger.logDebug(TAG, "setClickAction2, mRecorder = null");

            PendingIntent recordContinuePendingIntent = ScreenRecorderService.createPendingIntent(context, 100);
            // Home and settings differ only in extras, which PendingIntent matching ignores, so
            // distinct request codes 0 and 1 keep them separate. FLAG_CANCEL_CURRENT replaces any
            // earlier match.
            PendingIntent homePendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).putExtra("NotificationBar", "home"), PendingIntent.FLAG_CANCEL_CURRENT);
            PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, 1, new Intent(context, MainActivity.class).putExtra("NotificationBar", "settings"), PendingIntent.FLAG_CANCEL_CURRENT);

            rv.setOnClickPendingIntent(R.id.ll_record_continue, recordContinuePendingIntent);
            rv.setOnClickPendingIntent(R.id.ll_home, homePendingIntent);
            rv.setOnClickPendingIntent(R.id.ll_settings, settingsPendingIntent);

            rv.setViewVisibility(R.id.ll_record_pause, View.GONE);
            rv.setViewVisibility(R.id.ll_stop, View.GONE);
            rv.setViewVisibility(R.id.ll_home_settings, View.GONE);

            rv.setViewVisibility(R.id.ll_record_continue, View.VISIBLE);
            rv.setViewVisibility(R.id.ll_home, View.VISIBLE);
            rv.setViewVisibility(R.id.ll_settings, View.VISIBLE);
        } else {
            PendingIntent pausePendingIntent = ScreenRecorderService.createPendingIntent(context, 101);
            PendingIntent continuePendingIntent = ScreenRecorderService.createPendingIntent(context, 102);
            PendingIntent stopPendingIntent = ScreenRecorderService.createPendingIntent(context, 103);
            // Reuses request code 0 with the same component; FLAG_CANCEL_CURRENT cancels the
            // earlier matching PendingIntent and replaces it with this settings one.
            PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).putExtra("NotificationBar", "settings"), PendingIntent.FLAG_CANCEL_CURRENT);

            rv.setViewVisibility(R.id.ll_stop, View.VISIBLE);
            rv.setViewVisibility(R.id.ll_home_settings, View.VISIBLE);
            rv.setViewVisibility(R.id.ll_home, View.GONE);
            rv.setViewVisibility(R.id.ll_settings, View.GONE);

            // Only the button made visible gets a click intent; the hidden one keeps whatever it
            // had.
            if (recorder.isPaused()) {
                Logger.logDebug(TAG, "setClickAction2, isPause = true");
                rv.setOnClickPendingIntent(R.id.ll_record_continue, continuePendingIntent);
                rv.setViewVisibility(R.id.ll_record_pause, View.GONE);
                rv.setViewVisibility(R.id.ll_record_continue, View.VISIBLE);
            } else {
                Logger.logDebug(TAG, "setClickAction2, isPause = false, continue");
                rv.setOnClickPendingIntent(R.id.ll_record_pause, pausePendingIntent);
                rv.setViewVisibility(R.id.ll_record_pause, View.VISIBLE);
                rv.setViewVisibility(R.id.ll_record_continue, View.GONE);
            }
            rv.setOnClickPendingIntent(R.id.ll_stop, stopPendingIntent);
            rv.setOnClickPendingIntent(R.id.ll_home_settings, settingsPendingIntent);
        }
    }

    /**
     * screen recording
     */
    public void startRecording() {
        // Stored launch data, when present, re-creates the projection on every start.
        if (VideoExtras.launchIntent != null) {
            setMediaProjection(VideoExtras.resultCode, VideoExtras.launchIntent);
        }

        // Without a projection no recorder is built; TransparentScreenRecordActivity is opened in
        // a new task instead.
        if (mediaProjection != null) {
            recorder = buildRecorder();
            // buildRecorder returns null when the output directory cannot be created, and
            // recording then silently does not start.
            if (recorder != null) {
                recorder.start();
            }
        } else {
            ActivityLauncher.start(context, TransparentScreenRecordActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    /**
     * Probes the microphone with a 44100 Hz mono recorder whose buffer equals the sample rate in
     * bytes. It fails if the recorder is uninitialized, not initially stopped, or does not enter
     * the recording state after startRecording.
     */
    public boolean checkAudioRecordAvailable() {
        int sampleRate = 44100;
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_DEFAULT,
                sampleRate);
        boolean couldRecord = true;
        try {
            couldRecord = audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED;
            if(couldRecord){
                couldRecord = audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED;
            }
            if(couldRecord){
                audioRecord.startRecording();
                couldRecord = audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
            }
            if(couldRecord){
                audioRecord.stop();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // Released in finally whatever happened, so the microphone is not left held by the
            // probe.
            audioRecord.release();
        }

        return couldRecord;

    }

    public void pauseRecording() {
        if (recorder != null) recorder.pause();
    }

    public void resumeRecording() {
        if (recorder != null) recorder.resume();
    }

    /**
     * The projection is dropped too, so the next start needs fresh data from VideoExtras or the
     * launched activity.
     */
    public void stopRecording() {
        if (recorder != null) recorder.stop();

        recorder = null;
        mediaProjection = null;
    }

    private void resetTimers() {
        recordStartTime = 0;
        lastShowTime = 0;
        lastShowSeconds = 0;
        totalSeconds = 0;
    }

    /**
     * Stays true while paused; it turns false only after stopRecording.
     */
    public boolean isRecording() {
        return recorder != null;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    /**
     * File name is yyyyMMdd-HHmmss plus the final dimensions, for example "-720x1560.mp4".
     */
    private RecordEvents buildRecorder() {
        File videoDir = getVideoDir();
        if (!videoDir.exists() && !videoDir.mkdirs()) {
            return null;
        }

        VideoConfig videoConfig = buildVideoConfig();
        // Audio is also null when audio is enabled but no AAC encoder name has been saved.
        AudioConfig audioConfig = audioEnabled ? buildAudioConfig() : null;
        String videoName = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        final File file = new File(videoDir, videoName + "-" + videoConfig.getWidth() + "x" + videoConfig.getHeight() + ".mp4");
        return createRecorder(mediaProjection, videoConfig, audioConfig, file);
    }

    private AudioConfig buildAudioConfig() {
        // The name is saved by initDefaultSettings once its async codec query finishes; until
        // then, or if none is found, this is null.
        String codec = RecordConfig.getAudioEncoder();
        if (codec == null) {
            return null;
        }
        String mime = "audio/mp4a-latm";
        int bitRate = RecordConfig.getAudioBitRate();
        int samplingRate = RecordConfig.getSampleRate();
        int channelCount = RecordConfig.getChannels();
        int profile = parseProfile(RecordConfig.getAacProfile());
        return new AudioConfig(codec, mime, bitRate, samplingRate, channelCount, profile);
    }

    private VideoConfig buildVideoConfig() {
        String codec = RecordConfig.getVideoEncoder();
        String mime = "video/avc";
        int[] size = parseSize(RecordConfig.getResolution());
        // Only "1" means landscape; the default "0" from initDefaultSettings gives portrait,
        // swapping the two sizes.
        boolean landscape = isTrueFlag(RecordConfig.getOrientation());
        int width = size[landscape ? 0 : 1];
        int height = size[landscape ? 1 : 0];
        int framerate = RecordConfig.getFrameRate();
        int iframe = RecordConfig.getIFrameInterval();
        // Stored in kbps, so the default 2500 becomes 2,500,000 bps.
        int bitrate = RecordConfig.getVideoBitRate() * 1000;
        CodecProfileLevel profileLevel = parseCodecProfileLevel(RecordConfig.getAvcProfile());
        return new VideoConfig(width, height, bitrate, framerate, iframe, codec, mime, profileLevel);
    }

    /**
     * Only the height part of "WxH" is used; the width comes from aspectRatio. Example: "1280x720"
     * with ratio 2.1667 gives 720 and (int)1560.0 = 1560. Anything other than two parts throws
     * IllegalArgumentException, and non-numbers throw NumberFormatException.
     */
    private int[] parseSize(String size) {
        String[] splits = size.split("x");
        if (splits.length != 2) {
            throw new IllegalArgumentException();
        }
        int height = alignEven(Integer.parseInt(splits[1]));
        int width = alignEven((int) (height * aspectRatio));
        return new int[]{width, height};
    }

    private boolean isTrueFlag(String flag) {
        return "1".equals(flag);
    }

    /**
     * Odd values round up by one, such as 1561 to 1562; even values pass through unchanged.
     */
    private int alignEven(int dimen) {
        return dimen % 2 != 0 ? dimen + 1 : dimen;
    }

    /**
     * Returns -1 for an empty key, 1 when the parser returns null, and otherwise the parsed
     * profile.
     */
    private int parseProfile(String profile) {
        if (TextUtils.isEmpty(profile)) {
            return -1;
        }
        CodecProfileLevel codecProfileLevel = ProfileParser.parseProfileLevel(profile);
        return (codecProfileLevel == null) ? 1 : codecProfileLevel.profile;
    }

    /**
     * An empty key yields null rather than a parse attempt.
     */
    private CodecProfileLevel parseCodecProfileLevel(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        return ProfileParser.parseProfileLevel(key);
    }

    private static File getVideoDir() {
        return new File(StoragePaths.recordDir);
    }

    private void onEnvironmentReady() {
    }

    /**
     * init video/audio codec config
     */
    public static void initDefaultSettings() {
        // Encoder names are written only when each async query completes, while the other defaults
        // are written at once. Audio bit rate is already in bps, unlike the video bit rate in
        // kbps.
        CodecQuery.queryCodecsAsync("video/avc", codecInfos -> saveVideoEncoder(codecInfos));

        RecordConfig.setOrientation("0");

        RecordConfig.setResolution("1280x720");

        RecordConfig.setFrameRate(30);

        RecordConfig.setIFrameInterval(10);

        RecordConfig.setVideoBitRate(2500);

        CodecQuery.queryCodecsAsync("audio/mp4a-latm", codecInfos -> saveAudioEncoder(codecInfos));

        RecordConfig.setAudioBitRate(80000);

        RecordConfig.setSampleRate(44100);

        RecordConfig.setChannels(1);
    }

    /**
     * No codecs found leaves any previously saved encoder name in place; otherwise the first one
     * listed is kept.
     */
    private static void saveVideoEncoder(MediaCodecInfo[] codecInfos) {
        if (codecInfos == null || codecInfos.length <= 0) {
            return;
        }
        RecordConfig.setVideoEncoder(codecInfos[0].getName());
    }

    private static void saveAudioEncoder(MediaCodecInfo[] codecInfos) {
        if (codecInfos == null || codecInfos.length <= 0) {
            return;
        }
        RecordConfig.setAudioEncoder(codecInfos[0].getName());
    }

    /**
     * Restores the recording switches to their defaults; the audio switch returns to on, matching
     * the fallback in isAudioSwitchOn.
     */
    public static void resetSwitchStates() {
        TemplatePrefs.putBoolean("recording_hide_switch_states", false);
        TemplatePrefs.putBoolean("recording_close_switch_states", false);
        TemplatePrefs.putInt("RecordingCountDown", 3);
        TemplatePrefs.putBoolean("recording_audio_switch_states", true);
    }

    /**
     * Runs once, guarded by a persisted flag that is set before measuring. On API 17 and later the
     * real display size, including system bars, is used.
     */
    public void initScreenSettings(Activity activity) {
        if (!RecordConfig.isScreenConfigSet()) {
            RecordConfig.setScreenConfigSet(true);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenDensity = displayMetrics.densityDpi;

            Display display = activity.getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();
            if (Build.VERSION.SDK_INT >= 17) {
                display.getRealSize(screenSize);
            } else {
                display.getSize(screenSize);
            }
            // Height over width, for example 2340 / 1080 = 2.1667 on a portrait screen, the factor
            // parseSize uses.
            float screenRatio = (float)screenSize.y / (float)screenSize.x;

            // densityDpi is stored and later handed to RecordEvents.
            ScreenRecordManager.getInstance().setScreenDensity(screenDensity);
            ScreenRecordManager.getInstance().setAspectRatio(screenRatio);
        }
    }

    /**
     * Reads true when the preference has never been written.
     */
    public boolean isAudioSwitchOn() {
        return TemplatePrefs.getBoolean("recording_audio_switch_states", true);
    }
}
