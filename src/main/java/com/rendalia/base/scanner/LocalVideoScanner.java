/*
 * Finds local videos through MediaStore and reports them as MediaItem lists to an UpdateListener
 * on the main thread. Every query keeps only the four listed MIME types with a duration above
 * minDurationMs, newest first. queryVideos narrows the search to one directory prefix.
 * scanFileAndFetch first has the media scanner index the given paths, then queries each scanned
 * path exactly. Each query runs in a QueryTask on the thread pool, which builds items (skipping
 * files gone from disk), hands them over in batches of five through a lock-guarded shared list,
 * and ends with an update flagged finished or failed.
 */
package com.rendalia.base.scanner;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.model.MediaItem;
import com.rendalia.base.util.FileUtils;
import com.rendalia.base.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 本地视频扫描
 */
public class LocalVideoScanner {

    private static String TAG = "LocalMediaScanner";
    /**
     * The constructor bakes this into every selection as a strict greater-than, so a 1000 ms clip
     * is excluded and a 1001 ms clip is kept.
     */
    private int minDurationMs = 1000;
    /**
     * These are bound, in order, to the four ? placeholders that begin every selection. Adding a
     * type means adding a placeholder to each selection string as well.
     */
    private String[] mimeTypes;
    private String sortOrder;
    private String baseSelection;
    private String recordSelection;
    private String videoEditSelection;
    private String videosSelection;
    /**
     * buildMediaItem reads these columns through indices that are looked up once per query.
     */
    private static String[] PROJECTION = new String[]{
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.SIZE
    };

    private Uri contentUri;

    /**
     * The selections are built once here, so the StoragePaths directories and minDurationMs are
     * read at construction, not on each query.
     */
    public LocalVideoScanner() {
        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        baseSelection = String.format(Locale.getDefault(),
                "%1$s IN (?, ?, ? ,?) AND %2$s > %3$d",
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DURATION,
                minDurationMs
        );

        // The directory goes into the SQL text inside quotes rather than being bound as an
        // argument. The trailing % turns LIKE into a prefix match on the file path.
        recordSelection = String.format(Locale.getDefault(),
                "%1$s IN (?, ?, ? ,?) AND %2$s > %3$d AND %4$s LIKE \"%5$s\"",
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DURATION,
                minDurationMs,
                MediaStore.Video.Media.DATA,
                StoragePaths.recordDir + "%"
        );

        videoEditSelection = String.format(Locale.getDefault(),
                "%1$s IN (?, ?, ? ,?) AND %2$s > %3$d AND %4$s LIKE \"%5$s\"",
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DURATION,
                minDurationMs,
                MediaStore.Video.Media.DATA,
                StoragePaths.videoEditDir + "%"
        );

        videosSelection = String.format(Locale.getDefault(),
                "%1$s IN (?, ?, ? ,?) AND %2$s > %3$d AND %4$s LIKE \"%5$s\"",
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DURATION,
                minDurationMs,
                MediaStore.Video.Media.DATA,
                StoragePaths.videosDir + "%"
        );

        mimeTypes = new String[]{
                "video/mp4",
                "video/ext-mp4",
                "video/3gpp",
                "video/mov"
        };
        sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";
    }

    /**
     * 查询本地视频数据
     */
    public void queryVideos(Context context, int type, UpdateListener listener) {
        QueryTask queryTask = new QueryTask(context, listener);
        QueryConfig args = new QueryConfig();

        // Type 0 limits the query to videosDir, 1 to recordDir and 2 to videoEditDir. Any other
        // value leaves selection null while the four MIME arguments are still passed.
        switch (type) {
            case 0:
                args.selection = videosSelection;
                break;
            case 1:
                args.selection = recordSelection;
                break;
            case 2:
                args.selection = videoEditSelection;
                break;
        }

        args.selectionArgs = mimeTypes;

        // The thread pool executor lets several queries run at once instead of waiting in
        // AsyncTask's default serial queue.
        queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * Queries one exact path. ScanFileTask calls this after the media scanner has indexed the
     * file.
     */
    private void queryFileByPath(Context context, UpdateListener listener, String path) {
        QueryTask queryTask = new QueryTask(context, listener);

        // 路径作为查询参数传入，不拼接进SQL
        String selection = String.format(Locale.getDefault(),
                "%1$s IN (?, ?, ? ,?) AND %2$s > %3$d AND %4$s=?",
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DURATION,
                minDurationMs,
                MediaStore.Video.Media.DATA);

        QueryConfig args = new QueryConfig();
        args.selection = selection;
        // Copies mimeTypes with one extra slot for the path, leaving the shared array untouched.
        // For example, [mp4, ext-mp4, 3gpp, mov, path] fills the five placeholders.
        args.selectionArgs = Arrays.copyOf(mimeTypes, mimeTypes.length + 1);
        args.selectionArgs[mimeTypes.length] = String.valueOf(path);
        // In this mode the task returns after the first existing match, so it delivers at most one
        // item.
        args.notifyOnEach = true;

        queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * 组转模型
     */
    private static MediaItem buildMediaItem(Cursor cursor,
                                            int pathIndex,
                                            int durationIndex,
                                            int mimeTypeIndex,
                                            int titleIndex,
                                            int idIndex,
                                            int dateIndex,
                                            int sizeIndex,
                                            ContentResolver resolver) {
        // Rows whose file is gone from disk yield null. The caller skips them without counting
        // them toward a batch.
        String path = cursor.getString(pathIndex);
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        MediaItem item = new MediaItem();
        // Every item built here gets type 1.
        item.type = 1;

        long duration = cursor.getLong(durationIndex);
        String mimeType = cursor.getString(mimeTypeIndex);
        String title = cursor.getString(titleIndex);
        long size = cursor.getLong(sizeIndex);

        item.path = path;
        item.mimeType = mimeType;
        item.duration = duration;
        // The duration is in milliseconds and is truncated to whole seconds: 125900 ms gives 125 s
        // and the text 02:05.
        item.durationText = DateUtils.formatElapsedTime(duration / 1000);
        item.title = title;
        item.size = size;
        item.sizeText = FileUtils.formatSize(size);
        item.videoId = cursor.getInt(idIndex);
        item.dateAdded = cursor.getLong(dateIndex);

        // 查询缩略图路径
        Cursor tempCursor = resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID},
                "video_id=?",
                new String[]{String.valueOf(item.videoId)},
                null);
        if (null != tempCursor) {
            if (tempCursor.moveToFirst()) {
                // Media.DATA and Thumbnails.DATA are both the _data column, so this lookup finds
                // the thumbnail path.
                item.thumbPath = tempCursor.getString(tempCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
            }
        }
        if (null != tempCursor) {
            tempCursor.close();
        }

        return item;
    }

    /**
     * 扫描文件，并获取信息通过回调返回
     */
    public void scanFileAndFetch(Context context, LocalVideoScanner scanner, UpdateListener listener, String[] args) {
        // args[0] is read for the log, so an empty array throws before any scan starts. The
        // follow-up queries run on the scanner argument, not on this instance.
        Logger.logError("FileScanTask, scanFileAndFetch, path = " + args[0]);
        new ScanFileTask(context, scanner, args, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 扫描文件任务
     */
    public static class ScanFileTask extends AsyncTask<Void, Void, Void> {

        private String tag = "FileScanTask";
        private WeakReference<Context> contextRef = null;
        private String[] paths = null;
        private UpdateListener listener = null;
        private LocalVideoScanner scanner = null;

        public ScanFileTask(Context context, LocalVideoScanner scanner, String[] paths, UpdateListener listener) {
            this.contextRef = new WeakReference<>(context);
            this.scanner = scanner;
            this.paths = paths;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // scanFile returns at once and its callback fires later, once per path, so this method
            // finishes before any query starts. If the context has been collected, nothing is
            // scanned and the listener is never called.
            Context context = contextRef.get();
            if (null != context) {
                MediaScannerConnection.scanFile(context, paths, null, (path, uri) -> {
                    onScanCompleted(context, path, uri);
                });
            }

            return null;
        }

        /**
         * Each scanned path starts its own QueryTask, so the listener gets a separate finished
         * update per path. uri is only logged; the query matches by path.
         */
        private void onScanCompleted(Context context, String path, Uri uri) {
            Logger.logDebug(this.tag + ", onScanCompleted, path = " + path + ", uri = " + uri);
            this.scanner.queryFileByPath(context, this.listener, path);
        }
    }

    /**
     * 查询任务
     */
    private static class QueryTask extends AsyncTask<QueryConfig, Void, Void> {

        private ContentResolver resolver = null;

        private List<String> pathFilter = null;
        /**
         * Shared by the background thread, which adds under lock, and onProgressUpdate on the main
         * thread, which hands the list out and clears it under the same lock.
         */
        private List<MediaItem> results = new CopyOnWriteArrayList<>();
        /**
         * Items are published after every five built items. batchCount counts the built items
         * since the last publish.
         */
        private int batchSize = 5;
        private int batchCount = 0;
        private UpdateListener listener = null;

        private WeakReference<Context> contextRef = null;

        private QueryConfig config = null;

        /**
         * 是否扫描完毕
         */
        private boolean finished = false;

        /**
         * 扫描失败
         */
        private boolean failed = false;

        /**
         * An empty array used only as the monitor that guards results.
         */
        private final byte[] lock = new byte[0];

        public QueryTask(Context context, UpdateListener listener) {
            // The resolver is held directly. The context is held only weakly and serves to stop
            // the loop once it has been collected.
            this.resolver = context.getContentResolver();
            this.listener = listener;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
            // The lock stays held while the listener runs, so the background thread waits at its
            // next addAll until onUpdate returns.
            if (null != listener) {
                synchronized (this.lock) {
                    // Updates are posted and run later, so one call may carry more than five
                    // items. Calls still queued when finished or failed is set already see that
                    // flag, so a listener can be told finished more than once, the later calls
                    // with an empty list.
                    listener.onUpdate(this.results, this.config.notifyOnEach, finished, failed);
                    this.results.clear();
                }
            }
        }

        @Override
        protected Void doInBackground(QueryConfig... args) {
            Logger.logDebug(TAG, "args = " + args[0]);
            this.config = args[0];

            // try-with-resources closes the cursor on every path and skips it if it is null.
            // date_added DESC returns the newest videos first.
            try (Cursor cursor = this.resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, this.config.selection, this.config.selectionArgs, "date_added DESC")) {
                // 缓存列索引
                int cacheDurationIndex = 0;
                int cacheMimeTypeIndex = 0;
                int cachePathIndex = 0;
                int cacheTitleIndex = 0;
                int cacheIdIndex = 0;
                int cacheDateIndex = 0;
                int cacheSizeIndex = 0;
                if (null != cursor) {
                    // Indices are looked up once rather than per row. The OrThrow lookups throw
                    // for a missing column, which lands in the catch below; DATE_ADDED and SIZE
                    // use getColumnIndex, which returns -1 instead.
                    cacheDurationIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                    cacheMimeTypeIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
                    cachePathIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                    cacheTitleIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
                    cacheIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                    cacheDateIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
                    cacheSizeIndex = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
                }

                List<MediaItem> items = new ArrayList<>();
                if (null != cursor) {
                    // Cancellation or a collected context only ends the loop. The items gathered
                    // so far are still published below with finished set.
                    while (!shouldStop()) {
                        if (!cursor.moveToNext()) {
                            break;
                        }

                        MediaItem item = buildMediaItem(cursor, cachePathIndex, cacheDurationIndex, cacheMimeTypeIndex, cacheTitleIndex, cacheIdIndex, cacheDateIndex, cacheSizeIndex, this.resolver);
                        if (null != item) {
                            items.add(item);

                            // Single-path mode publishes the first item found and returns,
                            // skipping the final block below.
                            if (this.config.notifyOnEach) {
                                synchronized (lock) {
                                    this.results.addAll(items);
                                }
                                items.clear();

                                this.finished = true;
                                publishProgress();
                                return null;
                            }

                            batchCount++;
                            // With 12 existing files, updates go out after the 5th and 10th, then
                            // the final block sends the last 2 with finished set.
                            if (batchCount == batchSize) {
                                synchronized (lock) {
                                    this.results.addAll(items);
                                }
                                items.clear();
                                batchCount = 0;

                                publishProgress();
                            }
                        }
                    }
                }

                // publish remaining contents
                synchronized (lock) {
                    // This also runs when the cursor is null, giving one finished update with an
                    // empty list.
                    this.results.addAll(items);
                }
                items.clear();

                this.finished = true;
                publishProgress();
            } catch (Exception e) {
                e.printStackTrace();
                this.failed = true;
                publishProgress();
            }

            return null;
        }

        private boolean shouldStop() {
            return isCancelled() || contextRef.get() == null;
        }
    }

    /**
     * notifyOnEach echoes the query's mode, so a listener can tell single-path results apart from
     * directory listings.
     */
    public interface UpdateListener {

        /**
         * Called on the main thread; newClips is cleared as soon as the call returns.
         */
        void onUpdate(List<MediaItem> newClips, boolean notifyOnEach, boolean finished, boolean failed);
    }

    /**
     * The scanner fills these fields before a task starts. toString feeds the debug log in
     * doInBackground.
     */
    public static class QueryConfig {
        String selection;
        String[] selectionArgs;
        boolean notifyOnEach;

        @Override
        public String toString() {
            return "QueryConfig{" +
                    "selection='" + selection + '\'' +
                    ", selectionArgs=" + Arrays.toString(selectionArgs) +
                    ", notifyOnEach=" + notifyOnEach +
                    '}';
        }
    }
}
