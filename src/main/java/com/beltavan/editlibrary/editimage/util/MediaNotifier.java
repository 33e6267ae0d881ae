package com.beltavan.editlibrary.editimage.util;

import android.content.Context;
import android.media.MediaScannerConnection;

public class MediaNotifier {
    /**
     * Asks the media scanner to add the file, so galleries list it.
     */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
