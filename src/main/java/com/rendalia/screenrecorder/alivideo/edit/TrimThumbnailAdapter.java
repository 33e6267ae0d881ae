/*
 * Supplies equal-width thumbnail frames for a video. The item count comes from the duration and
 * the slice length, and each item's width is sized so that all items share the screen width minus
 * padding on both sides. Each view asks the FrameExtractor for a frame at its position's time. The
 * view's holder receives the result, because it also serves as the frame callback.
 */
package com.rendalia.screenrecorder.alivideo.edit;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rendalia.base.util.Logger;
import com.rendalia.screenrecorder.alivideo.R;
import com.rendalia.screenrecorder.alivideo.effects.VideoSliceSeekBar;
import com.rendalia.screenrecorder.alivideo.view.SquareFrameLayout;

import java.util.concurrent.TimeUnit;

public class TrimThumbnailAdapter extends BaseAdapter {

    private FrameExtractor frameLoader;
    private float durationUs;
    private Context context;

    private boolean isLoaded;

    private float itemWidth = 0;
    private int screenWidth;
    private int totalWidth;

    private float stepScale;
    private int sliceSeconds;

    private VideoSliceSeekBar seekBar;

    public TrimThumbnailAdapter(Context context, long durationUs, int sliceSeconds, FrameExtractor frameLoader, VideoSliceSeekBar seekBar) {
        this.context = context;
        this.durationUs = durationUs;
        this.sliceSeconds = sliceSeconds;
        this.frameLoader = frameLoader;
        this.seekBar = seekBar;

        isLoaded = false;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The item width divides the padded screen width by the count in integer arithmetic and
        // drops the remainder, so 1020 pixels over 24 items gives 42.
        screenWidth = display.getWidth();

        // 计算分段后每一段的宽度
        itemWidth = (screenWidth - context.getResources()
                .getDimensionPixelSize(R.dimen.common_padding) * 2) / getCount();

    }

    /**
     * durationUs / 1000 is compared with sliceSeconds. Above it, the count is that quotient
     * divided by sliceSeconds, times 8, rounded, so 30000 with sliceSeconds 10 gives 24; otherwise
     * the count is 8.
     */
    private int computeCount() {
        if ((int) (durationUs / 1000) > sliceSeconds) {
            return Math.round(durationUs / 1000 / sliceSeconds * 8);
        } else {
            return 8;
        }
    }

    @Override
    public int getCount() {
        Logger.logDebug("adapterlog", "getCount, count = " + computeCount());
        return computeCount();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ThumbnailHolder holder = null;
        if (convertView == null) {
            holder = new ThumbnailHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.aliyun_svideo_item_qupai_trim_video_thumbnail, parent, false);

            holder.frame = convertView.findViewById(R.id.aliyun_video_tailor_frame);
            holder.thumbnail = convertView.findViewById(R.id.aliyun_video_tailor_img_item);

            convertView.setTag(holder);
        } else {
            // A reused view cancels its earlier request without interrupting a task already
            // running and clears the old image before a new frame is requested.
            holder = (ThumbnailHolder) convertView.getTag();
            // Recycle bitmap
            holder.loadTask.cancel(false);
            holder.thumbnail.setImageBitmap(null);

        }
        // stepScale is seconds per item, durationUs / count / 1,000,000, so 48,000,000 over 16
        // items gives 3.
        stepScale = durationUs / computeCount() / 1000000;

        ViewGroup.LayoutParams params = holder.frame.getLayoutParams();
        params.width = (int) itemWidth;
        totalWidth = Math.round(itemWidth * computeCount());
        holder.frame.setLayoutParams(params);

        // position times stepScale is truncated to whole seconds before the conversion to
        // nanoseconds. Position 5 with stepScale 3 asks for 15 s, while with stepScale 0.5,
        // positions 2 and 3 both ask for 1 s.
        holder.loadTask = frameLoader.extractFrame(holder, TimeUnit.SECONDS.toNanos((long) ((1.0f * position) * stepScale)));

        return convertView;
    }

    /**
     * The holder serves as the extractor's callback, so a delivered frame lands in the view that
     * made the request.
     */
    class ThumbnailHolder implements FrameExtractor.FrameCallback {
        public ImageView thumbnail;
        public SquareFrameLayout frame;
        public AsyncTask<?, ?, ?> loadTask;

        @Override
        public void onFrameReady(RecyclableBitmap bitmap, long requestTimeNs) {
            // A null bitmap leaves the view blank, as it was cleared on reuse.
            if (bitmap != null)
                thumbnail.setImageBitmap(bitmap.getBitmap());
        }
    }

}
