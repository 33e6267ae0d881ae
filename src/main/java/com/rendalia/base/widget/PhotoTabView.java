/*
 * A tab item with an icon and a label for an editing tab strip. The constructors read only the
 * label text and the icon from the PhotoTabView attributes. onFinishInflate adds layout_tabview,
 * binds the views and fills them in. Unlike the main tab views, no initial selection is read or
 * applied, so a new tab shows the edit_tab unchecked colour until setSelected is called. The
 * overridden setSelected forwards the state to the icon and switches the label between the
 * edit_tab colours, using views that exist only after onFinishInflate.
 */
package com.rendalia.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendalia.base.base.R;

public class PhotoTabView extends FrameLayout {
    private TextView textView;
    private String tabText;
    private ImageView iconView;
    private Drawable tabIcon;
    private Context context;

    public PhotoTabView(Context context) {
        this(context, null);
    }

    public PhotoTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // A null attrs from the shorter constructors is allowed here.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PhotoTabView, defStyle, 0);
        tabText = typedArray.getString(R.styleable.PhotoTabView_tab_content);
        tabIcon = typedArray.getDrawable(R.styleable.PhotoTabView_tab_icon);
        typedArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the XML children are inflated, so the tab layout is appended after them.
        inflate(getContext(), R.layout.layout_tabview, this);
        initViews();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Passed as a background so a state-list icon can track the selected flag. Below API
            // 16 the icon is skipped.
            iconView.setBackground(tabIcon);
        }
        textView.setText(tabText);
        textView.setTextColor(context.getResources().getColor(R.color.edit_tab_uncheck));
    }

    private void initViews() {
        iconView = findViewById(R.id.iv_icon);
        textView = findViewById(R.id.tv_text);
    }

    @Override
    public void setSelected(boolean flag) {
        super.setSelected(flag);
        if (flag) {
            iconView.setSelected(true);
            textView.setTextColor(context.getResources().getColor(R.color.edit_tab_checked));
        } else {
            iconView.setSelected(false);
            textView.setTextColor(context.getResources().getColor(R.color.edit_tab_uncheck));
        }
    }
}
