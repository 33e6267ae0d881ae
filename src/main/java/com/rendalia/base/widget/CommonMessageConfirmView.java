/*
 * Shows a confirmation panel with an image, a description and a left and right text button, and
 * reports which button was pressed. The only constructor inflates the layout, looks up the four
 * views and attaches one shared DebounceClickListener to both buttons. That handler tells the
 * buttons apart by view id and forwards to the OnConfirmClickListener stored at the moment of the
 * click. The listener can therefore be set or replaced at any time, and clicks made while it is
 * null are dropped.
 */
package com.rendalia.base.widget;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendalia.base.base.R;
import com.rendalia.base.click.DebounceClickListener;

public class CommonMessageConfirmView extends ConstraintLayout {

  private String tag = "CommonMessageConfirmView";
  private TextView leftButton = null;
  private TextView rightButton = null;
  private ImageView imageView = null;
  private TextView descView = null;
  private OnConfirmClickListener clickListener = null;

  public CommonMessageConfirmView(Context context) {
    super(context);
    initView(context);
  }

  public interface OnConfirmClickListener {
    void onLeftClick();
    void onRightClick();
  }

  public void setClickListener(OnConfirmClickListener clickListener) {
    this.clickListener = clickListener;
  }

  private void initView(Context context) {
    inflate(context, R.layout.common_message_confirm_view, this);
    bindViews();
    initState();
    setListeners();
  }

  private void bindViews() {
    imageView = findViewById(R.id.float_image);
    descView = findViewById(R.id.float_desc);
    leftButton = findViewById(R.id.float_btn_left);
    rightButton = findViewById(R.id.float_btn_right);
  }

  public void setImageIcon(int iconId) {
    imageView.setImageResource(iconId);
  }

  /**
   * desc is a string resource id, not text.
   */
  public void setFloatDesc(int desc) {
    descView.setText(desc);
  }

  private void setListeners() {
    leftButton.setOnClickListener(debounceClickListener);
    rightButton.setOnClickListener(debounceClickListener);
  }

  /**
   * Runs between bindViews and setListeners, so the views are already bound here.
   */
  private void initState() {

  }

  /**
   * Field initializers run after the super constructor and before the constructor body, so this
   * handler already exists when initView calls setListeners.
   */
  private DebounceClickListener debounceClickListener = new DebounceClickListener() {
    @Override
    public void onDebouncedClick(View v) {
      // Both buttons share this handler, so the view id picks the callback, and any other id is
      // ignored.
      int id = v.getId();
      if (R.id.float_btn_left == id) {
        if (null != clickListener) {
          clickListener.onLeftClick();
        }
      } else if (R.id.float_btn_right == id) {
        if (null != clickListener) {
          clickListener.onRightClick();
        }
      }
    }
  };
}
