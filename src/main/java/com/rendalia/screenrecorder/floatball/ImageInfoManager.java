/*
 * Shows a dialog describing one image file, and on a background task lists or counts the images
 * found under storage directories. loadImages and countImages both walk a directory tree with
 * collectFiles and keep only files that isValidImage accepts. Each delivers its result through a
 * Callback from RxAsyncTask's onPostExecute or onError. The manager holds no data between calls
 * apart from its tag, so the shared instance can serve any caller.
 */
package com.rendalia.screenrecorder.floatball;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.callback.Callback;
import com.rendalia.base.util.FileUtils;
import com.rendalia.base.util.ImageUtils;
import com.rendalia.base.task.RxAsyncTask;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.model.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageInfoManager {

    private String tag = getClass().getSimpleName();

    private ImageInfoManager() {
    }

    /**
     * Eager singleton: the instance is built when the holder class is first used.
     */
    public static class ImageInfoManagerHolder {
        private static ImageInfoManager instance = new ImageInfoManager();

        public static ImageInfoManager getInstance() {
            return instance;
        }
    }

    public void showImageInfo(Context context, String imagePath) {
        // The image size and file size are read on the calling thread, before the dialog is built.
        Integer[] size = ImageUtils.getImageSize(imagePath);
        long fileSize = FileUtils.getFileSize(imagePath);
        String fileSizeStr = FileUtils.formatSize(fileSize);

        final Dialog dialog = new Dialog(context, R.style.MDialogTheme);
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_image_info, null, false);
        TextView tvLocation = v.findViewById(R.id.tv_location);
        TextView tvResolution = v.findViewById(R.id.tv_resolution);
        TextView tvSize = v.findViewById(R.id.tv_size);
        ImageView ivClose = v.findViewById(R.id.iv_close);

        tvLocation.setText(context.getResources().getString(R.string.dialog_image_info_location) + imagePath);
        // If the size lookup returns null or a null entry, the resolution text keeps its layout
        // default. It reads width x height.
        if (size != null && size[0] != null && size[1] != null) {
            tvResolution.setText(context.getResources().getString(R.string.dialog_image_info_resolution) + size[0] + "x" + size[1]);
        }

        // If formatSize returns empty text, the size line keeps its layout default.
        if (!TextUtils.isEmpty(fileSizeStr)) {
            tvSize.setText(context.getResources().getString(R.string.dialog_image_info_size) + fileSizeStr);
        }

        dialog.setContentView(v);
        dialog.create();
        dialog.show();

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * imageType picks the directory: 1 for pictures, 2 for captures, 3 for edits. It arrives as
     * params[0] through execute.
     */
    public void loadImages(int imageType, final Callback<List<ImageItem>> callback) {
        new RxAsyncTask<Integer, Void, List<ImageItem>>() {
            @Override
            protected List<ImageItem> doInBackground(Integer... params) {
                List<ImageItem> images = new ArrayList<>();

                List<File> files = new ArrayList<>();
                String dir = null;
                if (params[0] == 1) {
                    dir = StoragePaths.picturesDir;
                } else if (params[0] == 2) {
                    dir = StoragePaths.captureDir;
                } else if (params[0] == 3) {
                    dir = StoragePaths.editDir;
                }
                // Any other type returns null, and onPostExecute then skips the callback, so the
                // caller gets no reply. A missing directory instead yields an empty list.
                if (dir == null) {
                    return null;
                }
                File directory = new File(dir);
                if (!directory.exists()) {
                    return images;
                }
                collectFiles(directory, files);
                // 文件排序
                Collections.sort(files, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByModified((File) o1, (File) o2);
                    }

                    // Orders files newest first. For a file modified at 200 and one at 100, diff
                    // is 100 - 200 = -100, so -1 puts the newer file ahead. Comparing signs,
                    // rather than casting the long difference to int, keeps large gaps from
                    // overflowing.
                    public int compareByModified(File f1, File f2) {
                        long diff = f2.lastModified() - f1.lastModified();
                        if (diff > 0)
                            return 1;
                        else if (diff < 0)
                            return -1;
                        return 0;
                    }
                });
                // Sorting happens before filtering, so the returned list stays newest first. Every
                // file's size is read through ImageUtils here.
                for (File file : files) {
                    boolean validImage = isValidImage(file.getAbsolutePath());
                    if (validImage) {
                        ImageItem item = new ImageItem();
                        item.setPath(file.getAbsolutePath());
                        images.add(item);
                    }

                }
                return images;
            }

            @Override
            protected void onError(Throwable error) {
                super.onError(error);
                // On failure the caller gets an empty list, not an error.
                callback.onResult(new ArrayList<ImageItem>());
            }

            @Override
            protected void onPostExecute(List<ImageItem> imageItems) {
                if (imageItems != null) {
                    callback.onResult(imageItems);
                }
            }
        }.execute(imageType);
    }

    /**
     * Accepts a file only when both sides are at least 50, e.g. 50x50 passes and 49x800 fails. A
     * null size array, a null entry or any exception counts as invalid.
     */
    public boolean isValidImage(String path) {
        try {
            Integer[] imageSize = ImageUtils.getImageSize(path);
            int width = imageSize[0];
            int height = imageSize[1];
            if (width >= 50 && height >= 50) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public void countImages(final Callback<Integer[]> callback, String... imagePaths) {
        new RxAsyncTask<String, Void, Integer[]>() {
            @Override
            protected Integer[] doInBackground(String... params) {
                // Holds one count per input path, in the same order. A missing path ends with 0
                // because collectFiles finds nothing under it.
                Integer[] result = new Integer[params.length];
                for (int i = 0; i < params.length; i++) {
                    final File f = new File(params[i]);
                    if (!f.exists()) {
                        result[i] = 0;
                    }
                    List<File> files = new ArrayList<>();
                    collectFiles(f, files);
                    int validImageCount = 0;
                    for (File file : files) {
                        boolean validImage = isValidImage(file.getAbsolutePath());
                        if (validImage) {
                            validImageCount++;
                        }
                    }
                    result[i] = validImageCount;
                }
                return result;
            }

            @Override
            protected void onError(Throwable error) {
                super.onError(error);
                // Here failures reach the callback's onError, while loadImages reports them as an
                // empty list.
                callback.onError(error);
            }

            @Override
            protected void onPostExecute(Integer[] result) {
                if (result != null) {
                    callback.onResult(result);
                }
            }
        }.execute(imagePaths);
    }

    /**
     * Walks the tree depth-first and appends regular files only. A path that is itself a file, or
     * a directory whose listFiles returns null, adds nothing.
     */
    private void collectFiles(File file, List<File> files) {
        if (!file.exists()) return;
        try {
            File[] children = file.listFiles();
            if (null == children) {
                return;
            }
            for (File child : children) {
                if (child.isDirectory()) {
                    collectFiles(child, files);
                }

                if (child.isFile()) {
                    files.add(child);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
