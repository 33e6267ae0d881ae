/*
 * Horizontal picker with one cell per EditPage value, each showing the page's label and a checked
 * or unchecked icon. A click does not select the cell by itself. It hands the page index and a
 * SelectCallback to the OnItemClickListener, and only when that callback reports true does the
 * adapter move the selection and rebind every cell. The selected index lives in the adapter and
 * starts on the page resolved for index 0. Without a listener, taps have no effect.
 */
package com.rendalia.screenrecorder.alivideo.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendalia.screenrecorder.alivideo.R;
import com.rendalia.screenrecorder.alivideo.effects.page.EditPage;

public class EditorBottomView extends FrameLayout {

    private String tag = "EditorBottomView";

    private RecyclerView recyclerView = null;
    private OnItemClickListener itemClickListener;

    /**
     * The listener may call this at any time after the click; only a true result changes the
     * highlighted cell.
     */
    public interface SelectCallback {
        void onResult(boolean select);
    }

    /**
     * index is the EditPage ordinal computed in bindHolder for the tapped cell.
     */
    public interface OnItemClickListener {
        void onItemClick(int index, SelectCallback callback);
    }

    public OnItemClickListener getOnItemClickListener() {
        return itemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }


    public EditorBottomView(Context context) {
        super(context);
        init(context);
    }

    public EditorBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EditorBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public EditorBottomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.aliyun_svideo_layout_editor_bottom_view, this);
        findViews();
        setupRecycler(context);
    }

    private void findViews() {
        recyclerView = findViewById(R.id.bottom_recycler_view);
    }

    /**
     * The layout is horizontal and not reversed. The adapter keeps its own selection state, so a
     * new adapter starts from its initial selection.
     */
    private void setupRecycler(Context context) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        ItemAdapter adapter = new ItemAdapter(context);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Raw adapter type; holders are always created as ItemHolder, which is what lets
     * onBindViewHolder cast.
     */
    class ItemAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ItemHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        private Context context = null;

        ItemAdapter(Context context) {
            this.context = context;
            // Field initializers run before this body, so this value replaces the -1 given at the
            // field declaration.
            this.selectedIndex = EditPage.fromIndex(0).ordinal();
        }

        public ItemHolder createHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.cell_item_editor_layout, parent, false));
        }

        public void bindHolder(ItemHolder holder, final int position) {
            // Each position is mapped through EditPage.fromIndex and its ordinal, and that index
            // drives the label, the style and the value sent to the listener.
            final int index = EditPage.fromIndex(position).ordinal();
            holder.nameText.setText(EditPage.fromIndex(position).getLabelRes(index));
            updateItemStyle(index, holder.icon, holder.nameText);
            // A new click listener is set on every bind, so a recycled holder reports the index of
            // its current position.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(index, new SelectCallback() {
                            @Override
                            public void onResult(boolean select) {
                                if (select) {
                                    selectedIndex = index;
                                    // Rebinds all cells so the old selection loses its highlight
                                    // and the new one gains it.
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            });
        }

        class ItemHolder extends RecyclerView.ViewHolder {

            ImageView icon;
            TextView nameText;
            LinearLayout root;

            ItemHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.cell_item_function_img);
                nameText = itemView.findViewById(R.id.cell_item_function_name);
                root = itemView.findViewById(R.id.cl_root);
            }
        }

        /**
         * The -1 never stays in effect, since the constructor overwrites it.
         */
        private int selectedIndex = -1;

        /**
         * Text color marks the selection for every page. The icon drawable is chosen per page, and
         * a page outside the five listed keeps whatever background the holder already had.
         */
        private void updateItemStyle(int index, ImageView icon, TextView text) {
            if (selectedIndex == index) {
                text.setTextColor(context.getResources().getColor(R.color.baseSecondColorAccent));
            } else {
                text.setTextColor(context.getResources().getColor(R.color.edit_video_gray));
            }
            switch (EditPage.fromIndex(index)) {
                case CROP:
                    if (selectedIndex == index) {
                        icon.setBackgroundResource(R.drawable.ic_crop_checked);
                    } else {
                        icon.setBackgroundResource(R.drawable.ic_crop_nocheck);
                    }
                    break;
                case TIME:
                    if (selectedIndex == index) {
                        icon.setBackgroundResource(R.drawable.ic_speeder_checked);
                    } else {
                        icon.setBackgroundResource(R.drawable.ic_speeder_nocheck);
                    }
                    break;
                case TRIM:
                    if (selectedIndex == index) {
                        icon.setBackgroundResource(R.drawable.ic_trim_checked);
                    } else {
                        icon.setBackgroundResource(R.drawable.ic_trim_nocheck);
                    }
                    break;
                case REMOVE_MIDDLE:
                    if (selectedIndex == index) {
                        icon.setBackgroundResource(R.drawable.ic_remove_part_checked);
                    } else {
                        icon.setBackgroundResource(R.drawable.ic_remove_part_nocheck);
                    }
                    break;
                case MERGE:
                    if (selectedIndex == index) {
                        icon.setBackgroundResource(R.drawable.ic_merge_checked);
                    } else {
                        icon.setBackgroundResource(R.drawable.ic_merge_nocheck);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // One cell per EditPage constant, so a new constant adds a cell; it also needs a case
            // in updateItemStyle to get an icon.
            return EditPage.values().length;
        }
    }
}
