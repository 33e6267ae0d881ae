/*
 * Reads an image file's width and height from its header without decoding pixels.
 */
package com.rendalia.base.util;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;

public class ImageUtils {
    public static Integer[] getImageSize(String filePath)
    {
        File file = new File(filePath);
        Integer size[] = new Integer[2];
        // Null only when the file is missing; a decode failure still returns the array, with -1
        // entries or, if an exception came first, null ones.
        if(!file.exists())
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try
        {
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();
            size[0] = options.outWidth;
            size[1] = options.outHeight;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        
            return size;
    }
}
