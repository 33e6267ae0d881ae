/*
 * Takes one screenshot through a MediaProjection and saves it as a PNG. initialize fills in the
 * display size, density and projection manager, so it must run before any capture.
 * captureScreenToFile hides the float ball and, after 100 ms, mirrors the screen onto a virtual
 * display backed by an ImageReader. A worker thread polls for the first frame and posts it back to
 * the handler's thread, which crops it, writes it and shows a notification. The virtual display,
 * reader and projection are then all released, so every capture builds them anew.
 */
package com.rendalia.screenrecorder.capture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.rendalia.base.BaseApplication;
import com.rendalia.base.base.permission.PermissionDialogHelper;
import com.rendalia.base.callback.Callback;
import com.rendalia.base.extras.VideoExtras;
import com.rendalia.base.util.ItemList;
import com.rendalia.base.util.Logger;
import com.rendalia.base.util.NotificationUtils;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.floatball.FloatBallManager;
import com.rendalia.screenrecorder.floatball.FloatingPreview;
import com.rendalia.screenrecorder.floatball.ScreenRecordManager;
import com.rendalia.screenrecorder.ui.PhotoPreviewActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ScreenCapture {

    /**
     * Eager holder: the one instance is built when the holder class loads and is shared by every
     * caller, so the fields below are process-wide state.
     */
    public static class InstanceHolder {
        private static ScreenCapture instance = new ScreenCapture();

        public static ScreenCapture getInstance() {
            return instance;
        }
    }

    private WindowManager windowManager = null;
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    public MediaProjectionManager projectionManager = null;
    /**
     * Pixel size of the default display; the same pair sizes both the ImageReader and the virtual
     * display, so each frame covers the whole screen at 1:1.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    private ImageReader imageReader = null;
    private DisplayMetrics displayMetrics = null;
    private int screenDensity = 0;

    private Context context;

    private ScreenCapture() {
    }

    public void initialize(Activity activity) {
        this.context = BaseApplication.getInstance();

        initDisplay(activity);
    }

    /**
     * Opens the system screen-capture consent screen, whose answer goes to the activity's
     * onActivityResult with request code 1. Any exception, including a null projectionManager when
     * initialize has not run, is only printed.
     */
    @TargetApi(21)
    public void requestProjectionPermission(Activity activity) {
        try {
            activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void captureScreenToFile(final String path) {
        if (context == null) {
            context = BaseApplication.getInstance();
        }
        FloatBallManager.getInstance().setFloatVisible(false);
        //首先让屏幕中的浮球隐藏
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    startProjection();
                } catch (Exception e) {
                    e.printStackTrace();
                    // No projection, no shot: the ball hidden above comes back.
                    FloatBallManager.getInstance().setFloatVisible(true);
                    return;
                }

                //开始截屏
                new Thread(new Runnable() {
                    @Override
                    @TargetApi(19)
                    public void run() {
                        try {
                            // Polls every 10 ms until the reader yields a frame. There is no
                            // timeout, so the loop ends only with a frame or an exception.
                            while (true) {
                                final Image image = imageReader.acquireLatestImage();

                                if (image == null) {
                                    Thread.sleep(10);
                                } else {
                                    // Only the first frame is used: it goes to the handler thread
                                    // and the worker returns. The Image stays open until
                                    // saveCapturedImage closes it.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            saveCapturedImage(path, image);
                                        }
                                    });
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }, 100);
    }

    @TargetApi(21)
    private void initDisplay(Activity activity) {
        projectionManager = ScreenRecordManager.getInstance().getMediaProjectionManager();
        windowManager = (WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenDensity = displayMetrics.densityDpi;
    }

    @TargetApi(21)
    private void startProjection() {
        // An existing projection is reused; otherwise one is built from the result code and intent
        // held in VideoExtras, so those must be set before the first capture.
        if (mediaProjection != null) {
            createVirtualDisplay();
        } else {
            mediaProjection = projectionManager.getMediaProjection(VideoExtras.resultCode, VideoExtras.launchIntent);

            createVirtualDisplay();
        }
    }

    @TargetApi(21)
    private void createVirtualDisplay() {
        // RGBA_8888 gives 4 bytes per pixel, which matches the ARGB_8888 bitmap that
        // copyPixelsFromBuffer fills. One buffered image is enough because only one frame is
        // taken.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1);
        // AUTO_MIRROR makes the virtual display show the default display's content, which is
        // rendered into the reader's surface.
        virtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror",
                screenWidth, screenHeight, screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(), null, null);

        Logger.logInfo("CaptureScreen", "virtual displayed");
    }

    /**
     * Tapping the notification opens PhotoPreviewActivity with a one-path item list marked
     * fromTypeRecord, and the file event is posted before the notification shows.
     * FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent from this
     * method, so only the latest path is delivered.
     */
    public static void showCaptureNotification(Context context, final String path) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_capture_notification);
        List<String> strPaths = new ArrayList<>();
        strPaths.add(path);
        ItemList list = PermissionDialogHelper.InstanceHolder.getInstance().buildFromPaths(strPaths);
        PermissionDialogHelper.InstanceHolder.getInstance().postFileEvent(path);
        Intent notificationIntent = new Intent(context, PhotoPreviewActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra(PhotoPreviewActivity.imgPathExtra, list);
        notificationIntent.putExtra(PhotoPreviewActivity.fromTypeExtra, PhotoPreviewActivity.fromTypeRecord);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.rl_main, pendingIntent);

        NotificationUtils.showLoadedNotification(context, R.id.iv_logo, path, remoteViews);
    }

    /**
     * Rows may carry padding, so the frame is copied into a wider bitmap and then cropped.
     * Example: width 1080, pixelStride 4 and rowStride 4352 give rowPadding 4352 − 4320 = 32
     * bytes. The temporary bitmap is then 32/4 + 1080 = 1088 pixels wide, and the crop keeps the
     * left 1080.
     */
    @TargetApi(21)
    private void saveCapturedImage(final String path, Image image) {
        Logger.logInfo("CaptureScreen", "startCapture");
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        int rowPadding = rowStride - pixelStride * imageWidth;

        Bitmap bitmap = Bitmap.createBitmap(rowPadding / pixelStride + imageWidth,
                imageHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);

        Bitmap cropBitmap = Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight);
        image.close();
        Logger.logInfo("CaptureScreen", "image data captured");

        saveCapturedImage(path, cropBitmap);
        // By this point the save has released the virtual display through stopCapture; the reader
        // is closed after it, and the next capture creates a fresh reader.
        imageReader.close();
    }

    /**
     * The frame's pixels from here on: the PNG at path, the media scan, the ball back, notification
     * 101, the Images tab event and the floating preview. Ends the projection.
     */
    void saveCapturedImage(final String path, Bitmap cropBitmap) {
        FloatingPreview.getInstance().dismissThen(new Callback() {

            @Override
            public void onResult(Object o) {
                FloatingPreview.getInstance().showImage(path);

            }

            @Override
            public void onError(Object o) {

            }
        });
        // A null bitmap skips the write, but the ball is still restored, the notification is still
        // shown and the projection is still stopped.
        if (cropBitmap != null) {
            try {
                File fileImage = new File(path);
                // createNewFile runs only for a missing file; an existing file is overwritten
                // because FileOutputStream truncates it.
                if (!fileImage.exists()) {
                    fileImage.createNewFile();
                    Logger.logInfo("CaptureScreen", "image file created");
                }
                FileOutputStream out = new FileOutputStream(fileImage);
                cropBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();

                // Asks the media scanner to index the new file so gallery apps list it.
                Intent media = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(fileImage);
                media.setData(contentUri);
                this.context.sendBroadcast(media);
                Logger.logInfo("CaptureScreen", "screen image saved");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //恢复浮球显示
        FloatBallManager.getInstance().setFloatVisible(true);

        // The notification is shown even when the write failed, since the exceptions above are
        // only printed.
        showCaptureNotification(context, path);

        stopCapture();
    }

    @TargetApi(19)
    private void releaseVirtualDisplay() {
        // Returns early when nothing is held, so repeated calls do nothing.
        if (virtualDisplay == null) {
            return;
        }

        virtualDisplay.release();
        virtualDisplay = null;
    }

    /**
     * Releases the virtual display first, then stops and drops the projection, so the next
     * startProjection builds a new one from VideoExtras.
     */
    @TargetApi(21)
    public void stopCapture() {
        releaseVirtualDisplay();
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

}
