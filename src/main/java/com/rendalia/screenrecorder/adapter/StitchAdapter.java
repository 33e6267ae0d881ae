/*
 * Adapter for the images being stitched, each row showing a RegionView. A row's mode depends on
 * where it is in the list: first, last or in between. In edit mode, the row at editPosition and
 * the row after it are made editable and checked, so edits apply to one adjacent pair. Crop
 * bounds, region history and scale changed in a view are written back to its HighlightItem. A
 * focus flag on an item is used once, at its next bind.
 */
package com.rendalia.screenrecorder.adapter;

import android.content.Context;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.model.HighlightItem;
import com.rendalia.screenrecorder.model.Region;
import com.rendalia.screenrecorder.widget.RegionView;

import java.util.ArrayList;
import java.util.List;

public class StitchAdapter extends RecyclerView.Adapter {
    private Context context;
    private Listener listener;
    private List<HighlightItem> items = new ArrayList<>();
    private RecyclerView recyclerView;

    /**
     * -2 means no row is being edited; binding acts only on values of 0 or more.
     */
    private int editPosition = -2;
    private boolean editMode = false;

    public StitchAdapter(Context context, List<HighlightItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public List<HighlightItem> getItems() {
        return items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stitch_image, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        if ((this.items.size() - 1) < position)
            return;
        final HighlightItem item = items.get(position);

        // Mode 1 marks the first row, 2 the last and 0 the middle ones; a one-item list gets 1,
        // because position 0 is checked first.
        if (position == 0) {
            viewHolder.regionView.setMode(1);
        } else if (position == this.items.size() - 1) {
            viewHolder.regionView.setMode(2);
        } else {
            viewHolder.regionView.setMode(0);
        }

        if (editMode && editPosition >= 0) {
            // With editPosition 3, rows 3 and 4 become editable and every other bound row is
            // unchecked.
            if (position == editPosition || position == (editPosition + 1)) {
                viewHolder.regionView.setEdit(true);
                item.setChecked(true);
            } else {
                viewHolder.regionView.setEdit(false);
                item.setChecked(false);
            }
        } else {
            viewHolder.regionView.setEdit(false);
            item.setChecked(false);
        }

        viewHolder.regionView.setPath(item.getTitle());
        viewHolder.regionView.setCropRectF(item.getBounds());
        viewHolder.regionView.setHistoryActions(item.getRegions());
        viewHolder.regionView.setOnRegionViewListener(new RegionView.Listener() {
            @Override
            public void onCropRectChanged(RectF rect) {
                item.setBounds(rect);
            }

            @Override
            public void onHistoryActionsChanged(List<Region> histories) {
                item.setRegions(histories);
                // The history can change while RecyclerView is computing layout, so the row is
                // refreshed through the safe helper.
                notifyItemChangedSafely(recyclerView, position);
            }

            @Override
            public void onScaleChanged(float scale) {
                item.setScale(scale);
            }
        });
        // The flag is cleared before focusing, so the region gets focus only on this one bind.
        if (item.isFocused()) {
            item.setFocused(false);
            viewHolder.regionView.focusEditRegion(editPosition);
        }

        if (listener != null)
            listener.onItemBound(position);
    }

    public void notifyItemChangedSafely(final RecyclerView recyclerView, final int position) {
        // RecyclerView does not allow a change notification while it computes layout, so the
        // refresh is posted again every 100 ms until layout has finished.
        if (recyclerView.isComputingLayout()) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyItemChangedSafely(recyclerView, position);
                }
            }, 100);
        } else {
            notifyItemChanged(position);
        }
    }

    public int getEditPosition() {
        return editPosition;
    }

    public void setEditPosition(int editPosition) {
        this.editPosition = editPosition;
    }

    /**
     * Clears the focus flags, so no row moves focus on its next bind.
     */
    public void resetEditFlags() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setFocused(false);
        }
    }

    /**
     * Clears the checked flags on every item, including rows that are not bound right now.
     */
    public void resetCropFlags() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setChecked(false);
        }
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        // Rows are not redrawn here; they take on the new mode only when they are next bound.
        this.editMode = editMode;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private RegionView regionView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            regionView = itemView.findViewById(R.id.item_image);
        }
    }

    public interface Listener {

        // 绑定某一个item
        void onItemBound(int position);
    }
}
