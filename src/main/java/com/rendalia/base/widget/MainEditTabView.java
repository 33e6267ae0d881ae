/*
 * A tab item made of an icon and a label whose look follows the selected state. The constructors
 * read the label text, the icon and the initial selection from the PhotoTabView attributes.
 * onFinishInflate then inflates layout_main_edit_tabview, binds the two views and applies those
 * values. The overridden setSelected marks the icon selected and switches the label between the
 * main_tab checked and unchecked colours, so callers must not use it before onFinishInflate has
 * bound the views.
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

public class MainEditTabView extends FrameLayout {

  private TextView textView;
  private String tabText;
  private ImageView iconView;
  private Drawable tabIcon;
  private Context context;
  private boolean selectedOnInit = false;

  public MainEditTabView(Context context) {
    this(context, null);
  }

  public MainEditTabView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MainEditTabView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    // Reuses the PhotoTabView styleable, with defStyle as the default style attribute.
    TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PhotoTabView, defStyle, 0);
    tabText = typedArray.getString(R.styleable.PhotoTabView_tab_content);
    tabIcon = typedArray.getDrawable(R.styleable.PhotoTabView_tab_icon);
    selectedOnInit = typedArray.getBoolean(R.styleable.PhotoTabView_tab_select, false);
    typedArray.recycle();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Inflated here rather than in the constructor, so the item layout is appended after any
    // children declared in XML.
    inflate(getContext(), R.layout.layout_main_edit_tabview, this);
    initViews();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      // The icon is set as a background, so a state-list icon can follow iconView.setSelected.
      // Below API 16 no icon is set.
      iconView.setBackground(tabIcon);
    }
    textView.setText(tabText);
    // Superseded at once when selectedOnInit is true, because setSelected(true) then applies the
    // checked colour.
    textView.setTextColor(context.getResources().getColor(R.color.main_tab_uncheck));
    setSelected(selectedOnInit);
  }

  public void setTabText(String text) {
    textView.setText(text);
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
      textView.setTextColor(context.getResources().getColor(R.color.main_tab_checked));
    } else {
      iconView.setSelected(false);
      textView.setTextColor(context.getResources().getColor(R.color.main_tab_uncheck));
    }
  }

}
