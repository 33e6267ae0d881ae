/*
 * Loads micro-size MediaStore thumbnails off the calling thread and hands each result back through
 * a Handler. loadThumbnail wraps a request in a ThumbnailTask and queues it on a pool of three
 * worker threads. The task decodes the thumbnail from the image or video store, looks up the path
 * of the stored thumbnail file, then posts a callback to the handler. The Handler is created with
 * no explicit Looper, so callbacks run on the thread that built the loader, and that thread must
 * have a Looper.
 */
package com.rendalia.base.thumbnail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.MediaStore;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThumbnailLoader {
    private Handler handler;
    private Executor executor;
    private ContentResolver resolver;

    public ThumbnailLoader(Context context) {
        this.handler = new Handler();
        // At most three thumbnails decode at once; further tasks wait in the pool's queue.
        this.executor = Executors.newFixedThreadPool(3);
        this.resolver = context.getContentResolver();
    }

    public void loadThumbnail(int mediaType, int fileId, int dbId, ThumbnailListener listener) {
        Runnable task = new ThumbnailTask(mediaType, fileId, dbId, listener);
        this.executor.execute(task);
    }

    /**
     * Packs the media type into the upper 16 bits and the id into the lower ones, so type 1 with
     * id 5 gives key 65541. Keys stay apart per type only for ids from 0 to 65535.
     */
    public static int makeKey(int type, int id) {
        return (type << 16) | id;
    }


    private class ThumbnailTask implements Runnable {
        private int mediaType;
        private int id;
        /**
         * Used in place of the file id whenever that id is -1.
         */
        private int fallbackId;
        private ThumbnailListener listener;

        public ThumbnailTask(int mediaType, int fileId, int dbId, ThumbnailListener listener) {
            this.mediaType = mediaType;
            this.id = fileId;
            this.fallbackId = dbId;
            this.listener = listener;
        }

        @Override
        public void run() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap;
            // media type 0 is an image, anything else a video
            if (mediaType == 0) {
                // An id of -1 selects the fallback id, so either id source can drive the decode.
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, id == -1 ? fallbackId : id,
                        MediaStore.Images.Thumbnails.MICRO_KIND, options);
            } else {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, id == -1 ? fallbackId : id,
                        MediaStore.Images.Thumbnails.MICRO_KIND, options);
            }

            final int key = makeKey(mediaType, id);
            // With no bitmap the task ends here, and the listener is never called.
            if (bitmap == null) {
                return;
            }

            // Looks up the stored thumbnail file path for this id, in the image or the video
            // thumbnail table by media type. filePath stays null if no row matches.
            String idColumn = mediaType == 0 ? MediaStore.Images.Thumbnails.IMAGE_ID
                    : MediaStore.Video.Thumbnails.VIDEO_ID;
            // The query filters on the id column of the chosen table, and only the first matching
            // row is read.
            Cursor cursor = resolver.query(
                    mediaType == 0 ? MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI
                            : MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Thumbnails.DATA, idColumn},
                    idColumn + "=?",
                    new String[]{String.valueOf(id)}, null);
            String filePath = null;
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA);
                filePath = cursor.getString(columnIndex);
            }
            // Closed whether or not a row matched, so the cursor never outlives the task.
            if (cursor != null) {
                cursor.close();
            }

            final String finalFilePath = filePath;
            final Bitmap finalBitmap = bitmap;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is cleared after its call, so each task delivers at most once.
                    if (listener != null) {
                        listener.onThumbnailGenerate(key, finalBitmap, finalFilePath);
                        listener = null;
                    }

                }
            });
        }
    }


    /**
     * Called on the handler's thread with the key from makeKey, the decoded bitmap and the stored
     * thumbnail path, which can be null for either media type.
     */
    public interface ThumbnailListener {
        void onThumbnailGenerate(int key, Bitmap bitmap, String videoFile);
    }
}
