/*
 * Produces square 128-by-128 thumbnails of a video at requested times. After setDataSource, each
 * extractFrame call queues a FrameTask on one single-thread executor, so tasks run one after
 * another and can share the retriever, canvas and target rectangle. A task grabs a frame with
 * MediaMetadataRetriever and draws its centred square, scaled, into a pooled bitmap. The result
 * goes on the main thread to a weakly held callback, and a cancelled task releases its frame
 * instead.
 */
package com.rendalia.screenrecorder.alivideo.edit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.aliyun.common.buffer.SynchronizedPool;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class FrameExtractor {
    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    private final Canvas canvas = new Canvas();
    private final Rect destRect = new Rect();
    private String dataSource;
    private SparseArray frameCache = new SparseArray();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Pool frames are 128 by 128, matching destRect, so each drawing fills its frame exactly.
     */
    private final SynchronizedPool<RecyclableBitmap> framePool = new SynchronizedPool(new FrameAllocator(128, 128));

    public FrameExtractor() {
        this.destRect.set(0, 0, 128, 128);
    }

    public AsyncTask<Void, Void, RecyclableBitmap> extractFrame(FrameExtractor.FrameCallback listener, long timeNanos) {
        return (new FrameTask(listener, timeNanos)).executeOnExecutor(this.executor, new Void[0]);
    }

    /**
     * Returns false instead of throwing when the retriever rejects the path; dataSource is stored
     * even then.
     */
    public boolean setDataSource(String path) {
        try {
            this.dataSource = path;
            this.retriever.setDataSource(path);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private class FrameTask extends AsyncTask<Void, Void, RecyclableBitmap> {
        /**
         * Held weakly, so a pending task does not keep the callback alive; if the callback is
         * gone, the frame is not delivered.
         */
        private WeakReference<FrameExtractor.FrameCallback> listenerRef;
        private final long timeNanos;

        protected void onCancelled(RecyclableBitmap frame) {
            this.releaseFrame(frame);
        }

        protected void onPostExecute(RecyclableBitmap frame) {
            this.deliverFrame(frame);
        }

        public FrameTask(FrameExtractor.FrameCallback listener, long timeNanos) {
            this.listenerRef = new WeakReference(listener);
            this.timeNanos = timeNanos;
        }

        protected RecyclableBitmap doInBackground(Void... args) {
            // Cancellation is checked before and after the slow retrieval, so a cancelled task
            // takes no frame from the pool.
            if (this.isCancelled()) {
                return null;
            } else {
                // The retriever takes microseconds, so 2,000,000,000 ns becomes 2,000,000 µs; the
                // one-argument getFrameAtTime returns the sync frame closest to that time.
                long timeUs = TimeUnit.NANOSECONDS.toMicros(this.timeNanos);
                Bitmap bitmap = retriever.getFrameAtTime(timeUs);
                if (bitmap == null) {
                    return null;
                } else if (this.isCancelled()) {
                    return null;
                } else {
                    RecyclableBitmap frame = FrameExtractor.this.framePool.allocate();
                    canvas.setBitmap(frame.getBitmap());
                    // crop the centered square of the frame
                    Rect srcRect = new Rect();
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // For a 1920x1080 frame this gives left 420 and right 1500; for a 720x1280
                    // frame, top 280 and bottom 1000.
                    if (width >= height) {
                        srcRect.left = (width - height) / 2;
                        srcRect.right = srcRect.left + height;
                        srcRect.top = 0;
                        srcRect.bottom = height;
                    } else {
                        srcRect.left = 0;
                        srcRect.right = width;
                        srcRect.top = (height - width) / 2;
                        srcRect.bottom = srcRect.top + width;
                    }

                    canvas.drawBitmap(bitmap, srcRect, FrameExtractor.this.destRect, null);
                    // The source frame has already been drawn into the pooled bitmap, so its
                    // pixels are freed at once.
                    bitmap.recycle();
                    return frame;
                }
            }
        }

        protected void releaseFrame(RecyclableBitmap frame) {
            if (frame != null) {
                frame.release();
            }

        }

        protected void deliverFrame(RecyclableBitmap frame) {
            FrameExtractor.FrameCallback listener = this.listenerRef.get();
            if (listener != null) {
                // frame is null when the retriever had no frame for that time.
                listener.onFrameReady(frame, this.timeNanos);
            }

        }
    }

    public interface FrameCallback {
        void onFrameReady(RecyclableBitmap frame, long timeNanos);
    }
}
