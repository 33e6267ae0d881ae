/*
 * Hosts a vertical RecyclerView over a StitchAdapter and turns a tap on any item view into an edit
 * of one seam. The click listener is set as each child view attaches, so both new and recycled
 * views get it. setItems has to run before any tap, getItems or startEdit call, because those use
 * the adapter it creates.
 */
package com.rendalia.screenrecorder.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.rendalia.screenrecorder.adapter.StitchAdapter;
import com.rendalia.screenrecorder.model.HighlightItem;

import java.util.List;

/**
 * The stitch list: the images one under another. Tapping an image opens the seam below it (for
 * the last image, the one above) for trimming.
 */
public class StitchImagesView extends FrameLayout {
    private final RecyclerView recyclerView;
    private StitchAdapter adapter;

    public StitchImagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        addView(recyclerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = recyclerView.getChildAdapterPosition(v);
                        // Clamps the position to 0 through count minus 2, so a tap on the last
                        // image opens the seam above it; e.g. with five images, a tap on index 4
                        // gives seam 3.
                        startEdit(Math.max(0, Math.min(position, adapter.getItemCount() - 2)));
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public void setItems(List<HighlightItem> items) {
        adapter = new StitchAdapter(getContext(), items);
        adapter.setRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
    }

    public List<HighlightItem> getItems() {
        return adapter.getItems();
    }

    /**
     * Makes the bottom of image seam and the top of image seam + 1 trimmable.
     */
    public void startEdit(int seam) {
        // Sets the adapter's edit state and position, clears earlier flags, marks the item at seam
        // as focused, then refreshes every row so each redraws with the new state.
        adapter.setEditMode(true);
        adapter.setEditPosition(seam);
        adapter.resetEditFlags();
        adapter.getItems().get(seam).setFocused(true);
        adapter.notifyDataSetChanged();
    }
}
