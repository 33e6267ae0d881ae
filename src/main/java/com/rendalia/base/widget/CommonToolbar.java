/*
 * Extends Toolbar with its own layout of a left text, a title text and a right text, driven by XML
 * attributes or by setters. The constructors inflate the layout and read the attributes into
 * fields. onFinishInflate then looks up the views, applies whichever attributes were given and
 * wires the right text's click. The view fields are set only there, so the setters must not be
 * called before it. The left and right texts can carry a compound drawable as an icon, and their
 * clicks pass through the inner DebouncedClickListener before reaching the listener interfaces.
 */
package com.rendalia.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.rendalia.base.base.R;
import com.rendalia.base.util.DensityUtil;

public class CommonToolbar extends Toolbar {

  private Context context;
  private TextView leftText;
  private TextView titleText;
  private TextView rightText;
  private Toolbar toolbarLayout;
  /**
   * Both listener fields are read at click time, so assigning them later takes effect without
   * rewiring.
   */
  OnLeftTextClickListener leftTextClickListener;
  OnRightTextClickListener rightTextClickListener;

  private String titleStr;
  private String leftTextStr;
  private String rightTextStr;
  /**
   * Each drawable is null when its attribute is absent, and onFinishInflate then skips it.
   */
  private Drawable leftDrawable, rightDrawable, rightTextBgDrawable;
  private int bgColor;

  public CommonToolbar(Context context) {
    this(context, null);
    // Made in code, the toolbar is never inflated, so its views are bound here as after inflation.
    onFinishInflate();
  }

  public CommonToolbar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CommonToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
    inflate(context, R.layout.layout_toolbar, this);
    readAttributes(attrs);
  }

  private void readAttributes(AttributeSet attributeSet) {
    // The two trailing zeros mean no default style attribute and no default style resource are
    // consulted.
    TypedArray ta = getContext().obtainStyledAttributes(
        attributeSet, R.styleable.CommonToolbar, 0, 0);
    titleStr = ta.getString(R.styleable.CommonToolbar_title);
    leftTextStr = ta.getString(R.styleable.CommonToolbar_left_text);
    rightTextStr = ta.getString(R.styleable.CommonToolbar_right_text);
    leftDrawable = ta.getDrawable(R.styleable.CommonToolbar_left_drawable);
    rightDrawable = ta.getDrawable(R.styleable.CommonToolbar_right_drawable);
    // Falls back to baseColorAccent when bgColor is unset, and onFinishInflate applies the result
    // in every case.
    bgColor = ta.getColor(R.styleable.CommonToolbar_bgColor,
        context.getResources().getColor(R.color.baseColorAccent));
    rightTextBgDrawable = ta.getDrawable(R.styleable.CommonToolbar_right_text_bg);
    // Returns the array for reuse, so ta must not be read after this.
    ta.recycle();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // The view fields are assigned only here. The framework calls this after XML inflation, and
    // the context-only constructor calls it for a toolbar created in code.
    leftText = findViewById(R.id.toolbar_left);
    titleText = findViewById(R.id.toolbar_title);
    rightText = findViewById(R.id.toolbar_right);
    toolbarLayout = findViewById(R.id.toolbar_layout);
    // Each text is applied only when non-empty, so a missing attribute leaves the layout's own
    // text and visibility untouched.
    if (!TextUtils.isEmpty(titleStr)) {
      setToolbarTitle(titleStr);
    }

    if (!TextUtils.isEmpty(leftTextStr)) {
      setLeftText(leftTextStr);
    }

    if (!TextUtils.isEmpty(rightTextStr)) {
      setRightText(rightTextStr);
    }

    if (null != rightTextBgDrawable) {
      // The right background is applied independently of whether the right text or image is set.
      rightText.setBackground(rightTextBgDrawable);
    }

    setToolbarBackgroundColor(bgColor);

    if (null != leftDrawable) {
      setLeftImg(leftDrawable);
    }

    // This runs after the right text is applied, and setRightImg clears the text, so when both
    // right_text and right_drawable are given only the icon shows.
    if (null != rightDrawable) {
      setRightImg(rightDrawable);
    }

    // The right text gets its handler here regardless of any listener, because the handler checks
    // rightTextClickListener on each click.
    rightText.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onSafeClick(View v) {
        if (null != rightTextClickListener) {
          rightTextClickListener.onRightTextClick();
        }
      }
    });
  }

  public void setToolbarBackgroundColor(int bgColor) {
    toolbarLayout.setBackgroundColor(bgColor);
  }

  public TextView getLeftText() {
    return leftText;
  }

  public TextView getTitleText() {
    return titleText;
  }

  public TextView getRightText() {
    return rightText;
  }


  public void setToolbarTitle(String title) {
    // Clears Toolbar's built-in title so only titleText shows the title.
    setTitle("");
    titleText.setVisibility(View.VISIBLE);
    titleText.setText(title);
  }

  public void setLeftText(String text) {
    leftText.setVisibility(View.VISIBLE);
    leftText.setText(text);
  }

  public void setRightText(String text) {
    rightText.setVisibility(View.VISIBLE);
    rightText.setText(text);
    // Removes any right icon so the text shows alone.
    rightText.setCompoundDrawables(null, null, null, null);
  }

  public void setRightTextColor(int color) {
    // color is a colour resource id resolved here, whereas setToolbarBackgroundColor takes a
    // colour value.
    rightText.setTextColor(ContextCompat.getColor(context, color));
  }

  public void setLeftImg(int resId) {
    Drawable drawable = getResources().getDrawable(resId);
    // setCompoundDrawables draws with the drawable's own bounds, so they are set to its minimum
    // size first, otherwise nothing would show. Unlike the Drawable overload, this one adds no
    // drawable padding.
    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
    leftText.setCompoundDrawables(drawable, null, null, null);
  }

  public void setLeftImg(Drawable drawable) {
    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
    leftText.setCompoundDrawables(drawable, null, null, null);
    // A 15dp gap between icon and text, converted to pixels for this context.
    leftText.setCompoundDrawablePadding(DensityUtil.dp2px(context, 15));
  }

  public void setRightImg(int resId) {
    Drawable drawable = getResources().getDrawable(resId);
    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
    // The text is cleared so the right view shows only the icon, on its right side.
    rightText.setText("");
    rightText.setCompoundDrawables(null, null, drawable, null);
  }

  public View getRightView() {
    return rightText;
  }

  public void setRightImg(Drawable drawable) {
    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
    rightText.setText("");
    rightText.setCompoundDrawables(null, null, drawable, null);
  }

  public void setOnLeftTextClickListener(OnLeftTextClickListener listener) {
    leftTextClickListener = listener;
    // A null listener returns before any wiring, so a handler set earlier stays attached but finds
    // the field null and does nothing.
    if (null == leftTextClickListener) {
      return;
    }

    leftText.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onSafeClick(View v) {
        if (leftTextClickListener != null) {
          leftTextClickListener.onLeftTextClick();
        }
      }
    });
  }

  public void setOnRightTextClickListener(OnRightTextClickListener listener) {
    rightTextClickListener = listener;
  }

  public interface OnLeftTextClickListener {
    void onLeftTextClick();
  }

  public interface OnRightTextClickListener {
    void onRightTextClick();
  }

  /**
   * Switches to the Toolbar navigation icon, hiding the left text and removing its icon.
   */
  public void setBackIcon(int drawableResId) {
    setNavigationIcon(drawableResId);
    leftText.setVisibility(View.GONE);
    leftText.setCompoundDrawables(null, null, null, null);
    this.setNavigationOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
      }
    });
  }

  /**
   * An inner class, so each instance keeps its own last id and time, and the left and right texts
   * hold separate state. Example: on the same view, a click 300 ms after the last accepted one is
   * dropped, and one 600 ms after it passes.
   */
  public abstract class DebouncedClickListener implements View.OnClickListener {

    //同一按钮两次点击之间的间隔需超过500毫秒
    private int clickInterval = 500;
    private long lastClickTime;
    private int lastViewId;

    public abstract void onSafeClick(View v);

    @Override
    public void onClick(View view) {
      if (view.getId() == lastViewId) {
        // Strictly greater than 500, so a click exactly 500 ms later is dropped. Dropped clicks
        // leave lastClickTime unchanged, so the interval counts from the last accepted click.
        if ((System.currentTimeMillis() - lastClickTime) > clickInterval) {
          onSafeClick(view);
          lastClickTime = System.currentTimeMillis();
          lastViewId = view.getId();
        }
      } else {
        // A view id different from the last always passes and starts a new interval for that view.
        lastClickTime = System.currentTimeMillis();
        lastViewId = view.getId();
        onSafeClick(view);
      }
    }
  }

}
