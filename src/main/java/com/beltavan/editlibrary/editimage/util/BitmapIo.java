package com.beltavan.editlibrary.editimage.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rendalia.base.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapIo {
    /**
     * Decodes the file halved as often as both sides stay at least reqW x reqH. Null if the file
     * is missing or no image.
     */
    public static Bitmap decodeSampled(String path, int reqW, int reqH) {
        Integer[] size = ImageUtils.getImageSize(path);
        if (size == null || size[0] == null || size[0] <= 0 || size[1] <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (size[0] / (options.inSampleSize * 2) >= reqW && size[1] / (options.inSampleSize * 2) >= reqH) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes the bitmap as a PNG, creating missing folders. False if it could not be written.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
