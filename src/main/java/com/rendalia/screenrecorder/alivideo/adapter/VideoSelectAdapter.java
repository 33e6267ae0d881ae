/*
 * Feeds a RecyclerView from a list that only grows: addData appends batches and reports the
 * inserted range, and each bound cell shows the item's duration text and asks the ThumbnailLoader
 * for its picture, which arrives later through a callback. A tap hands the cell's current adapter
 * position and its MediaItem to the ItemSelectListener.
 */
package com.rendalia.screenrecorder.alivideo.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendalia.base.model.MediaItem;
import com.rendalia.base.thumbnail.ThumbnailLoader;
import com.rendalia.screenrecorder.alivideo.R;

import java.util.ArrayList;
import java.util.List;

/** The grid of local videos to pick from: a thumbnail and the length of each. */
public class VideoSelectAdapter extends RecyclerView.Adapter<VideoSelectAdapter.Holder> {
    public interface ItemSelectListener {
        void onItemSelected(int index, MediaItem item);
    }

    private final Context context;
    private final ThumbnailLoader thumbnailLoader;
    private final ItemSelectListener listener;
    private final List<MediaItem> items = new ArrayList<>();

    public VideoSelectAdapter(Context context, ThumbnailLoader thumbnailLoader, ItemSelectListener listener) {
        this.context = context;
        this.thumbnailLoader = thumbnailLoader;
        this.listener = listener;
    }

    /** Appends a batch; the scanner clears its list once this returns, so the items are copied. */
    public void addData(List<MediaItem> batch) {
        // The batch lands after the current last item; with 20 items and a batch of 10, positions
        // 20 to 29 are reported as inserted.
        int start = items.size();
        items.addAll(batch);
        notifyItemRangeInserted(start, batch.size());
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_video_select, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final Holder holder, int position) {
        final MediaItem item = items.get(position);
        holder.duration.setText(item.durationText);
        // Clearing the image stops a recycled cell from showing the previous item's thumbnail
        // while this one loads.
        holder.thumbnail.setImageDrawable(null);
        // The tag records which item the cell now shows, so a thumbnail that arrives late for an
        // earlier item can be recognised.
        holder.thumbnail.setTag(item);
        thumbnailLoader.loadThumbnail(item.type, item.videoId, item.videoId, (key, bitmap, file) -> {
            // Compared by identity: if the holder was rebound to another item before the load
            // finished, the bitmap is dropped.
            if (holder.thumbnail.getTag() == item) {
                holder.thumbnail.setImageBitmap(bitmap);
            }
        });
        // The position is read when the tap happens, not at bind time; it is the RecyclerView's
        // no-position value if the cell is no longer bound.
        holder.itemView.setOnClickListener(v -> listener.onItemSelected(holder.getAdapterPosition(), item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView duration;

        Holder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.video_select_thumbnail);
            duration = itemView.findViewById(R.id.video_select_duration);
        }
    }
}
