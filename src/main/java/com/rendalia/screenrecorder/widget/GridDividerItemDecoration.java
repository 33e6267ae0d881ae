package com.rendalia.screenrecorder.widget;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.SparseArray;
import android.view.View;

/**
 * 支持GridLayoutManager或StaggeredGridLayoutManager的divider分隔线实现
 */

public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {

    private int defaultHeight;
    private int defaultWidth;
    private int orientation;

    private boolean trimLastEdges;
    private boolean drawEdges;

    /**
     * Size providers keyed by item view type. While this is empty, every item uses
     * defaultWidth/defaultHeight.
     */
    private final SparseArray<SpacingProvider> sizeProviders = new SparseArray<>();

    /**
     * trimLastEdges and drawEdges both start as true.
     */
    public GridDividerItemDecoration(int orientation) {
        setOrientation(orientation);
        trimLastEdges = true;
        drawEdges = true;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setDefaultHeight(int defaultHeight) {
        this.defaultHeight = defaultHeight;
    }

    public void setDefaultWidth(int defaultWidth) {
        this.defaultWidth = defaultWidth;
    }

    /**
     * Offsets use width as horizontal spacing and height as vertical spacing. With drawEdges on,
     * the edge-based values set just below are overwritten: top only for leading items, right
     * always, left never, bottom always.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int spanCount = getSpanCount(parent);
        int totalCount = parent.getAdapter().getItemCount();
        int childPosition = parent.getChildAdapterPosition(view);
        int width = getItemWidth(parent, view);
        int height = getItemHeight(parent, view);

        boolean top = hasTopSpacing(childPosition, spanCount, totalCount);
        boolean bottom = hasBottomSpacing(childPosition, spanCount, totalCount);
        isFirstRow(childPosition, spanCount, totalCount);
        boolean rightEdge = isRightEdge(childPosition, spanCount, totalCount);

        outRect.set(0, 0, width, height);

        // Example, vertical with 3 spans and 7 items: the last row holds 7 % 3 = 1 item, so only
        // position 6 counts as bottom.
        outRect.bottom = orientation != LinearLayoutManager.VERTICAL && bottom ? 0 : height;
        outRect.right = orientation != LinearLayoutManager.HORIZONTAL && rightEdge ? 0 : width;

        if (drawEdges) {
            // Top drawn only for the leading items.
            outRect.top = top ? height : 0;

            // Right drawn in every cell, left never.
            outRect.left = 0;
            outRect.right = width;

            outRect.bottom = height;
        }

        // With trimLastEdges false, the last row loses its bottom spacing (vertical), or the last
        // column loses its right spacing (horizontal).
        if (!trimLastEdges) {
            // Last row items.
            if (bottom && orientation == LinearLayoutManager.VERTICAL) {
                outRect.bottom = 0;
            }
            // Last column items.
            else if (rightEdge && orientation == LinearLayoutManager.HORIZONTAL) {
                outRect.right = 0;
            }
        }
    }

    /**
     * get the item width by position.
     *
     * @return the width of the item; the defaultWidth if no SpacingProvider is registered,
     * otherwise 0 when none matches the item's view type
     * @see #setDefaultWidth(int)
     */
    private int getItemWidth(RecyclerView recyclerView, View view) {
        if (sizeProviders.size() == 0) return defaultWidth;
        int pos = recyclerView.getChildAdapterPosition(view);
        int itemViewType = recyclerView.getAdapter().getItemViewType(pos);
        SpacingProvider provider = sizeProviders.get(itemViewType);
        return provider != null ? provider.getItemWidth(recyclerView, pos) : 0;
    }

    /**
     * get the item height by position.
     *
     * @return the height of the item; the defaultHeight if no SpacingProvider is registered,
     * otherwise 0 when none matches the item's view type
     * @see #setDefaultHeight(int)
     */
    private int getItemHeight(RecyclerView recyclerView, View view) {
        if (sizeProviders.size() == 0) return defaultHeight;
        int pos = recyclerView.getChildAdapterPosition(view);
        int itemViewType = recyclerView.getAdapter().getItemViewType(pos);
        SpacingProvider provider = sizeProviders.get(itemViewType);
        return provider != null ? provider.getItemHeight(recyclerView, pos) : 0;
    }

    private boolean isFirstRow(int pos, int spanCount, int itemCount) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            return (pos % spanCount == 0);
        }
        int remainder = itemCount % spanCount;
        int lastRowCount = remainder == 0 ? spanCount : remainder;
        return pos < (itemCount - lastRowCount);
    }

    /**
     * Vertical with 3 spans: positions 2, 5, 8… end a row. Horizontal: true for the items in the
     * final group, for example positions 6 and up with 7 items.
     */
    private boolean isRightEdge(int pos, int spanCount, int itemCount) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            return (pos + 1) % spanCount == 0;
        }
        int remainder = itemCount % spanCount;
        int lastRowCount = remainder == 0 ? spanCount : remainder;
        return pos >= (itemCount - lastRowCount);
    }

    /**
     * Vertical: the first spanCount items. Horizontal: every item whose position is a multiple of
     * spanCount.
     */
    private boolean hasTopSpacing(int pos, int spanCount, int itemCount) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            return pos < spanCount;
        }
        return pos % spanCount == 0;
    }

    /**
     * A remainder of 0 means the last row is full. For example, 6 items and 3 spans give 3 in the
     * last row, so positions 3 and up qualify.
     */
    private boolean hasBottomSpacing(int pos, int spanCount, int itemCount) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int remainder = itemCount % spanCount;
            int lastRowCount = remainder == 0 ? spanCount : remainder;
            return pos >= (itemCount - lastRowCount);
        }
        return ((pos + 1) % spanCount == 0);

    }

    /**
     * Any other layout manager, including LinearLayoutManager, throws on the first offset query.
     */
    private int getSpanCount(RecyclerView parent) {
        // Get number of columns. This is used to determine the last column.
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        if (lm instanceof GridLayoutManager) {
            return ((GridLayoutManager) lm).getSpanCount();
        } else if (lm instanceof StaggeredGridLayoutManager) {
            return ((StaggeredGridLayoutManager) lm).getSpanCount();
        }
        throw new UnsupportedOperationException("the GridDividerItemDecoration can only be used in the RecyclerView which use " +
                "a GridLayoutManager or StaggeredGridLayoutManager");
    }

    public interface SpacingProvider {
        /**
         * Call by the GridDividerItemDecoration class, It is used to return the height of the item
         * which in the specified position
         *
         * @param adapterPosition the position of the item
         * @return the height of the item
         * @see View#getHeight()
         */
        int getItemHeight(RecyclerView recyclerView, int adapterPosition);

        /**
         * Call by the GridDividerItemDecoration class, It is used to return the width of the item
         * which in the specified position
         *
         * @param adapterPosition the position of the item
         * @return the width of the item
         * @see View#getWidth()
         */
        int getItemWidth(RecyclerView recyclerView, int adapterPosition);
    }
}
