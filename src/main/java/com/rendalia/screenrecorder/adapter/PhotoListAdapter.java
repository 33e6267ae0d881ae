/*
 * Grid of image thumbnails with a multi-select mode. selectedImages keeps the items in the order
 * they were picked, and each selected row shows that order as a number from 1. Each ImageItem
 * stores its last bound adapter position, so the selection can refresh exactly the rows whose
 * numbers change. The listener hears of mode changes and of every change to the selection. A tap
 * opens the preview screen with every path and the tapped position.
 */
package com.rendalia.screenrecorder.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.base.permission.PermissionDialogHelper;
import com.rendalia.base.util.ItemList;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.model.ImageItem;
import com.rendalia.screenrecorder.ui.PhotoPreviewActivity;

import java.util.ArrayList;
import java.util.List;

public class PhotoListAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * addImages inserts new items at index 0, so they appear before the items already in the list.
     */
    private List<ImageItem> images = new ArrayList<>();
    private List<ImageItem> selectedImages = new ArrayList<>();
    private int columns = 3;
    private boolean selectMode = false;
    private Listener listener;

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public PhotoListAdapter(Context context) {
        this.context = context;
    }

    public List<ImageItem> getImages() {
        return images;
    }

    public void addImages(List<ImageItem> imageItems) {
        // Every existing item moves down by the number added, so the stored positions of selected
        // items are moved by that count, for example from 4 to 6 when 2 images are added.
        images.addAll(0, imageItems);
        updateSelectionIndices(imageItems.size());
        notifyDataSetChanged();
    }

    /**
     * The ImageItem objects are shared with images, so their selected flag is cleared as well as
     * the list.
     */
    public void clearSelection() {
        if (selectedImages == null) return;
        int itemCount = selectedImages.size();
        for (int i = 0; i < itemCount; i++) {
            ImageItem imageItem = selectedImages.get(i);
            imageItem.setSelected(false);
        }
        selectedImages.clear();
        if (listener != null)
            listener.onSelectionChanged(selectedImages);
    }

    /**
     * The listener hears of the mode change first; turning the mode off then clears the selection
     * and notifies again.
     */
    public void setSelectMode(boolean enable) {
        selectMode = enable;
        if (listener != null)
            listener.onSelectModeChanged(selectMode);

        if (!enable) {
            clearSelection();
        }
        notifyDataSetChanged();
    }

    /**
     * Items are removed by object equality with the selected entries, then the selection is
     * emptied.
     */
    public void deleteSelected() {
        int imageCount = selectedImages.size();
        for (int i = 0; i < imageCount; i++) {
            images.remove(selectedImages.get(i));
        }
        selectedImages.clear();
        notifyDataSetChanged();
        if (listener != null)
            listener.onSelectionChanged(selectedImages);
    }

    /**
     * Each path is removed both from the grid and from the selection, so no removed file stays
     * counted as selected.
     */
    public void removeImages(List<String> paths) {
        int pathCount = paths.size();
        for (int i = 0; i < pathCount; i++) {
            for (int j = 0; j < images.size(); j++) {
                if (paths.get(i).equals(images.get(j).getPath()))
                    images.remove(j);
            }
            for (int k = 0; k < selectedImages.size(); k++) {
                if (paths.get(i).equals(selectedImages.get(k).getPath()))
                    selectedImages.remove(k);
            }
        }
        if (listener != null)
            listener.onSelectionChanged(selectedImages);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_image, parent, false);
        return new ImageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ImageViewHolder viewHolder = (ImageViewHolder) holder;
        // Skips positions the list no longer has.
        if ((this.images.size() - 1) < position) return;
        final ImageItem imageItem = images.get(position);
        // Records the bound position so updateSelectionIndices can refresh this row later.
        imageItem.setPosition(position);
        Glide.with(this.context).load(imageItem.getPath()).centerCrop().error(R.drawable.ic_iamge_error).into(viewHolder.imageView);

        if (selectMode) {
            viewHolder.selectorLayout.setVisibility(View.VISIBLE);
            if (!imageItem.isSelected()) {
                viewHolder.selectorText.setText("");
                viewHolder.selectorText.setBackgroundResource(R.mipmap.ic_select_not);
            } else {
                // Shows the item's place in the pick order, counted from 1; the third image picked
                // shows 3.
                viewHolder.selectorText.setText("" + getSelectionIndex(imageItem));
                viewHolder.selectorText.setBackgroundResource(R.drawable.shape_image_selector);
            }
        } else {
            viewHolder.selectorLayout.setVisibility(View.GONE);
        }
        // The listeners keep the position and item from this bind, so rebinding the row replaces
        // them.
        viewHolder.selectorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (images.size() - 1 < position)
                    return;

                imageItem.setSelected(!imageItem.isSelected());
                if (imageItem.isSelected()) {
                    selectedImages.add(imageItem);
                } else {
                    selectedImages.remove(imageItem);
                    // Removing one item lowers the number of every item picked after it, so every
                    // selected row is refreshed.
                    updateSelectionIndices(0);
                }
                notifyItemChanged(position);
                if (listener != null)
                    listener.onSelectionChanged(selectedImages);
            }
        });
        viewHolder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press turns select mode on first, which redraws all rows, and then
                // toggles this item.
                setSelectMode(true);
                if (images.size() - 1 < position)
                    return false;

                imageItem.setSelected(!imageItem.isSelected());
                if (imageItem.isSelected()) {
                    selectedImages.add(imageItem);
                } else {
                    selectedImages.remove(imageItem);
                    updateSelectionIndices(0);
                }
                notifyItemChanged(position);

                if (listener != null)
                    listener.onSelectionChanged(selectedImages);
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All paths are passed, with the tapped position, so the preview screen can page
                // through the whole list.
                List<String> paths = new ArrayList<String>();
                for (int i = 0; i < images.size(); i++) {
                    paths.add(images.get(i).getPath());
                }
                ItemList items = PermissionDialogHelper.InstanceHolder.getInstance().buildFromPaths(paths);
                Intent intent = new Intent(context, PhotoPreviewActivity.class);
                intent.putExtra(PhotoPreviewActivity.imgPathExtra, items);
                intent.putExtra(PhotoPreviewActivity.imgPositionExtra, position);
                context.startActivity(intent);
                Analytics.trackHome("HomePicListItemCli");
            }
        });
    }

    /**
     * A nonzero shift only moves the stored positions, because addImages redraws everything
     * afterward; a shift of 0 instead refreshes each selected row at its stored position.
     */
    private void updateSelectionIndices(int shift) {
        int itemCount = selectedImages.size();
        for (int i = 0; i < itemCount; i++) {
            ImageItem imageItem = selectedImages.get(i);
            // An item that was never bound has no position and is treated as position 0.
            if (imageItem.getPosition() == null)
                imageItem.setPosition(0);
            imageItem.setPosition(imageItem.getPosition() + shift);

            if (shift == 0)
                notifyItemChanged(imageItem.getPosition());
        }
    }

    private int getSelectionIndex(ImageItem imageItem) {
        // indexOf is 0-based, so 1 is added; it is called only for selected items.
        return selectedImages.indexOf(imageItem) + 1;
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView selectorText;
        private LinearLayout selectorLayout;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_image);
            selectorText = itemView.findViewById(R.id.tv_selector);
            selectorLayout = itemView.findViewById(R.id.ll_selector);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onSelectionChanged(List<ImageItem> selectedImages);

        void onSelectModeChanged(boolean selectMode);
    }
}
