/*
 * Connects the seven views of one video list row to the matching fields of its holder, and later
 * clears them. The constructor looks up each view by id inside the inflated row and casts it to
 * the field's type. unbind sets the same seven fields to null and can run only once for each
 * binding.
 */
package com.rendalia.screenrecorder.ui.video;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rendalia.base.widget.RoundCornerImageView;
import com.rendalia.screenrecorder.R;

public class VideoListAdapter$VideoItemViewHolder_ViewBinding implements Unbinder {
    private VideoListAdapter.VideoItemViewHolder target;

    public VideoListAdapter$VideoItemViewHolder_ViewBinding(VideoListAdapter.VideoItemViewHolder target, View source) {
        this.target = target;

        // findRequiredViewAsType throws an exception that names the field if the id is missing
        // from the row or the view has a different type. So cell_item_video must contain all seven
        // ids.
        target.videoCover = Utils.findRequiredViewAsType(source, R.id.video_cover, "field 'videoCover'", RoundCornerImageView.class);
        target.itemVideoTimeCount = Utils.findRequiredViewAsType(source, R.id.item_video_time_count, "field 'itemVideoTimeCount'", TextView.class);
        target.videoFileName = Utils.findRequiredViewAsType(source, R.id.video_file_name, "field 'videoFileName'", TextView.class);
        target.videoFileSize = Utils.findRequiredViewAsType(source, R.id.video_file_size, "field 'videoFileSize'", TextView.class);
        target.itemIvSelect = Utils.findRequiredViewAsType(source, R.id.item_iv_select, "field 'itemIvSelect'", CheckBox.class);
        target.itemIvMore = Utils.findRequiredViewAsType(source, R.id.item_iv_more, "field 'itemIvMore'", ImageView.class);
        target.itemIvEdit = Utils.findRequiredViewAsType(source, R.id.item_iv_edit, "field 'itemIvEdit'", ImageView.class);
    }

    @Override
    public void unbind() {
        VideoListAdapter.VideoItemViewHolder target = this.target;
        // Clearing target first means a second unbind throws instead of doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.videoCover = null;
        target.itemVideoTimeCount = null;
        target.videoFileName = null;
        target.videoFileSize = null;
        target.itemIvSelect = null;
        target.itemIvMore = null;
        target.itemIvEdit = null;
    }
}
