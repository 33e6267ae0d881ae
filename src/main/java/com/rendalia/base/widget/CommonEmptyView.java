/*
 * Shows an empty-state panel, an icon above a description, inside a ConstraintLayout. Every
 * constructor inflates common_empty_layout into this view and looks up both children at once, so
 * the setters can be used as soon as construction returns.
 */
package com.rendalia.base.widget;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendalia.base.base.R;

public class CommonEmptyView extends ConstraintLayout {

  private String tag = "CommonEmptyView";
  private ImageView emptyIconView = null;
  private TextView emptyDescView = null;

  public CommonEmptyView(Context context) {
    super(context);
    initView(context);
  }

  public CommonEmptyView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public CommonEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView(context);
  }

  private void initView(Context context) {
    // Passing this as the root attaches the inflated views as children, which lets the
    // findViewById calls in bindViews find them.
    LayoutInflater.from(context).inflate(R.layout.common_empty_layout, this);
    bindViews();
  }

  private void bindViews() {
    emptyIconView = findViewById(R.id.empty_icon);
    emptyDescView = findViewById(R.id.empty_desc);
  }

  public void setEmptyIcon(int resId) {
    emptyIconView.setImageResource(resId);
  }

  public void setEmptyDesc(String emptyDesc) {
    emptyDescView.setText(emptyDesc);
  }

  /**
   * Takes a string resource id, while the String overload sets literal text.
   */
  public void setEmptyDesc(int resId) {
    emptyDescView.setText(resId);
  }

}
