/*
 * A tab item with an icon and a label that show the selected state. The constructors read text,
 * icon and initial selection from the PhotoTabView attributes. onFinishInflate adds
 * layout_main_tabview, binds the views, fills them in and applies the initial selection.
 * setSelected is overridden to forward the state to the icon and recolour the label with the
 * main_tab colours. It relies on views bound in onFinishInflate and must not be called before
 * that.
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

public class MainTabView extends FrameLayout {

  private TextView textView;
  private String tabText;
  private ImageView iconView;
  private Drawable tabIcon;
  private Context context;
  private boolean selectedOnInit = false;

  public MainTabView(Context context) {
    this(context, null);
  }

  public MainTabView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MainTabView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    // The PhotoTabView styleable is shared with the other tab views, and tab_select defaults to
    // false.
    TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PhotoTabView, defStyle, 0);
    tabText = typedArray.getString(R.styleable.PhotoTabView_tab_content);
    tabIcon = typedArray.getDrawable(R.styleable.PhotoTabView_tab_icon);
    selectedOnInit = typedArray.getBoolean(R.styleable.PhotoTabView_tab_select, false);
    typedArray.recycle();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Inflating after the XML children are in place appends the item layout after them.
    inflate(getContext(), R.layout.layout_main_tabview, this);
    initViews();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      // Set as a background so a state-list drawable can react to the icon's selected flag. Below
      // API 16 the icon stays unset.
      iconView.setBackground(tabIcon);
    }
    textView.setText(tabText);
    textView.setTextColor(context.getResources().getColor(R.color.main_tab_uncheck));
    // With tab_select absent this passes false and repeats the unchecked colour just set.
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
