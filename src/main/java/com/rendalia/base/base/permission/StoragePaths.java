/*
 * Defines the folder tree for pictures and videos under external storage, creates it on demand,
 * and builds timestamped file paths inside it. The path constants are computed once when the class
 * loads. ensureDirectories creates the root and then the picture and video subfolders, but only
 * while storage is mounted. The path builders create no files or folders themselves, so callers
 * rely on ensureDirectories having run first.
 */
package com.rendalia.base.base.permission;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StoragePaths {
    /**
     * Read from getExternalStorageDirectory when the class loads, so a later change of storage
     * does not update any of these paths.
     */
    public static final String rootDir = Environment.getExternalStorageDirectory().toString() + File.separator + "ECScreenRecorder";
    public static final String picturesDir = rootDir + File.separator + "pictures";
    public static final String captureDir = picturesDir + File.separator + "captrue";
    public static final String editDir = picturesDir + File.separator + "edit";
    public static final String videosDir = rootDir + File.separator + "videos";
    public static final String recordDir = videosDir + File.separator + "record";
    public static final String videoEditDir = videosDir + File.separator + "edit";

    public static void ensureDirectories() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; in any other state nothing is
        // created.
        if (Environment.getExternalStorageState().equals("mounted")) {
            try {

                File rootDirFile = new File(rootDir);
                if (!rootDirFile.exists()) {
                    // mkdir creates only this last level and returns false on failure without
                    // throwing; the subfolder calls below use mkdirs, which also creates missing
                    // parents.
                    rootDirFile.mkdir();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each helper has its own try block, so a failure in the picture folders does not stop
            // the video folders from being created.
            createPictureDirs();
            createVideoDirs();
        }
    }

    private static void createPictureDirs() {
        try {
            File picturesDirFile = new File(picturesDir);
            if (!picturesDirFile.exists()) {
                picturesDirFile.mkdirs();
            }

            File captureDirFile = new File(captureDir);
            if (!captureDirFile.exists()) {
                captureDirFile.mkdirs();
            }

            File editDirFile = new File(editDir);
            if (!editDirFile.exists()) {
                editDirFile.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void createVideoDirs() {
        try {
            File videoDirFile = new File(videosDir);
            if (!videoDirFile.exists()) {
                videoDirFile.mkdirs();
            }

            File recordDirFile = new File(recordDir);
            if (!recordDirFile.exists()) {
                recordDirFile.mkdirs();
            }

            File editDirFile = new File(videoEditDir);
            if (!editDirFile.exists()) {
                editDirFile.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The name is the current time in milliseconds, so two calls in the same millisecond return
     * the same path.
     */
    public static String newEditImagePath() {
        return editDir + File.separator + System.currentTimeMillis() + ".png";
    }

    public static String newCaptureImagePath() {
        return captureDir + File.separator + System.currentTimeMillis() + ".png";
    }

    public static String newVideoPath() {
        // Uses the default locale and local time with a resolution of one second, so two calls
        // within the same second give the same path. The file goes under videoEditDir, not
        // recordDir.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
        String timeStr = simpleDateFormat.format(new Date());
        return videoEditDir + File.separator + timeStr + ".mp4";
    }
}
