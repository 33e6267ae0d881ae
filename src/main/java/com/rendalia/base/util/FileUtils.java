/*
 * String and file helpers. They take the name, or the name without extension, from a path; read a
 * file's size; format byte counts as B, K, M or G; and delete files or whole directory trees.
 * Errors are printed and turned into 0, false or an ignored result instead of being thrown.
 */
package com.rendalia.base.util;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class FileUtils {
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // For "/a/b/c.mp4" this gives "c.mp4"; a path with no separator comes back whole, and one
        // ending in a separator gives "".
        int separatorIndex = path.lastIndexOf(File.separator);
        return (separatorIndex >= 0) ? path.substring(separatorIndex + 1)
                : path;
    }

    public static String getFileNameWithoutExtension(String path) {
        String fileName = getFileName(path);
        if (fileName != null && fileName.length() > 0) {
            // The last dot counts, so "c.tar.gz" gives "c.tar" and ".nomedia" gives ""; a name
            // with no dot is returned whole.
            int dotIndex = fileName.lastIndexOf('.');
            if ((dotIndex > -1) && (dotIndex < (fileName.length()))) {
                return fileName.substring(0, dotIndex);
            }
        }
        return fileName;
    }

    public static long getFileSize(String path)
    {
        long size = 0L;
        if(path == null)
        {
            return size;
        } else{
            try
            {
                File file = new File(path);
                // Missing, empty and unreadable files all give 0.
                if(file.exists() && file.length() > 0L)
                {
                    size = file.length();
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }

            return size;
        }
    }

    public static String formatSize(long size)
    {
        String formatString = "";
        // Shows one decimal place with the default locale's separator. Each step divides by 1024:
        // 1536 gives "1.5K", 500 gives "500.0B", and 3 GiB gives "3.0G". Negative sizes fall into
        // the byte branch.
        DecimalFormat df = new DecimalFormat("##0.0");
        if(size < 1024L)
            formatString = df.format((double)size) + "B";
        else
        if(size < 0x100000L)
            formatString = df.format((double)size / 1024D) + "K";
        else
        if(size < 0x40000000L)
            formatString = df.format((double)size / 1048576D) + "M";
        else
            formatString = df.format((double)size / 1073741824D) + "G";
        return formatString;
    }

    // Deletes a file, or a directory together with everything inside it
    public static boolean deleteRecursive(File file)
    {
        // Children go first because File.delete fails on a directory that is not empty; listFiles
        // returns null when the directory cannot be listed.
        if(file.isDirectory())
        {
            File childs[] = file.listFiles();
            if(childs != null)
            {
                int len = childs.length;
                if(len > 0)
                {
                    // Child results are ignored, and a child that stays makes the final delete of
                    // its parent fail.
                    for(int i = 0; i < len; i++)
                        deleteRecursive(childs[i]);

                }
            }
        }

        return file.delete();
    }

    public static boolean deleteFile(String path)
    {
        boolean deleted = false;
        // A null or empty path returns false without touching the file system.
        if(path != null && path.length() > 0)
            try
            {
                File file = new File(path);
                deleted = deleteRecursive(file);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }

        return deleted;
    }

    public static void deleteFiles(List<String> filePathsList)
    {
        // The list itself must not be null. Per-path results are ignored, and one failing path
        // does not stop the rest.
        for(String filePath : filePathsList)
        {
            if(filePath == null || filePath.length() <= 0)
                continue;
            try
            {
                deleteRecursive(new File(filePath));
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }

    }
}
