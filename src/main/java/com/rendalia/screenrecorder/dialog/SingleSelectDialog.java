/*
 * Shows a titled list of strings in a RecyclerView with one row pre-checked, and reports the
 * tapped row to a listener. setData stores the title, list, listener and starting index. loadData
 * finds the views, initViews builds the inner adapter from the stored data, and bindListeners
 * wires the close icon. The adapter reaches back into the dialog for its listener and closeDialog,
 * so a tap on a row or on its radio button dismisses the dialog first. It then calls back with
 * that row's text and index.
 */
package com.rendalia.screenrecorder.dialog;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rendalia.base.click.DebounceClickListener;
import com.rendalia.base.dialog.BaseDialogFragment;
import com.rendalia.screenrecorder.R;

import java.util.List;

public class SingleSelectDialog extends BaseDialogFragment {
    private String tag = "SingleSelectDialog";
    private String title = null;
    private TextView titleView = null;
    private ImageView closeButton = null;
    private RecyclerView recyclerView = null;
    private List<String> items = null;
    private OnItemClickListener itemClickListener = null;
    private int selectedIndex = 0;

    /**
     * Must be called before initViews, which copies items and selectedIndex into the adapter;
     * later changes never reach the list. A selectedIndex outside 0..size-1 leaves every radio
     * button unchecked, and a null items list shows no rows.
     */
    public void setData(String title, List<String> items, OnItemClickListener itemClickListener, int selectedIndex) {
        this.title = title;
        this.items = items;
        this.itemClickListener = itemClickListener;
        this.selectedIndex = selectedIndex;
    }

    @Override
    protected void initViews() {
        titleView.setText(title);
        // activity comes from the base class and serves as the context for inflating each row.
        SingleSelectAdapter singleSelectAdapter = new SingleSelectAdapter(activity, items, selectedIndex);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(singleSelectAdapter);
    }

    @Override
    protected void loadData() {
        titleView = findView(R.id.dialog_title);
        closeButton = findView(R.id.dialog_close);
        recyclerView = findView(R.id.single_select_recycler_view);
    }

    @Override
    protected void bindListeners() {
        closeButton.setOnClickListener(new DebounceClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                closeDialog();
            }
        });
    }

    private void closeDialog() {
        dismiss();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_single_select_layout;
    }

    public interface OnItemClickListener {
        public void onItemClick(String item, int position);
    }

    /**
     * A non-static inner class, so it can read the dialog's itemClickListener and call
     * closeDialog. Its selectedIndex is fixed at construction, and a tap does not move the check
     * because the dialog closes instead.
     */
    class SingleSelectAdapter extends RecyclerView.Adapter {
        private Context context = null;
        private List<String> items = null;
        private int selectedIndex = 0;

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView nameText = null;
            RadioButton radioButton = null;

            ItemViewHolder(View view) {
                super(view);
                nameText = view.findViewById(R.id.single_text);
                radioButton = view.findViewById(R.id.radio_button);
            }
        }

        SingleSelectAdapter(Context context, List<String> items, int selectedIndex) {
            this.context = context;
            this.items = items;
            this.selectedIndex = selectedIndex;
        }

        public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.cell_single_select_layout, parent, false));
        }

        public void bindItem(ItemViewHolder itemViewHolder, int position) {
            itemViewHolder.nameText.setText(items.get(position));
            // position is captured when the row is bound. The row and its radio button get
            // identical handlers, so either tap gives the same callback. With a null listener the
            // tap still closes the dialog.
            itemViewHolder.itemView.setOnClickListener((View view) -> {
                closeDialog();
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(items.get(position), position);
                }
            });
            itemViewHolder.radioButton.setOnClickListener((View view) -> {
                closeDialog();
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(items.get(position), position);
                }
            });
            // Both branches are needed because RecyclerView reuses row views. Without the explicit
            // false, a view checked while showing index 2 would stay checked after being rebound
            // to index 5.
            if (selectedIndex == position) {
                itemViewHolder.radioButton.setChecked(true);
            } else {
                itemViewHolder.radioButton.setChecked(false);
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
            return items == null ? 0 : items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates ItemViewHolder
            // instances.
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            bindItem(itemViewHolder, position);
        }
    }
}
