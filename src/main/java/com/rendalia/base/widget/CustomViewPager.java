/*
 * A ViewPager whose swiping can be switched off at run time. While disabled, both touch hooks
 * return false without reaching ViewPager, so it neither steals touches from its children nor
 * pages by dragging.
 */
package com.rendalia.base.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

  private boolean scrollEnabled = true;

  public CustomViewPager(Context context) {
    super(context);
  }

  public CustomViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setScrollEnabled(boolean enabled) {
    scrollEnabled = enabled;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // The && short-circuits, so when disabled the ViewPager logic is not run at all, and it keeps
    // no partial drag state.
    return scrollEnabled && super.onInterceptTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return scrollEnabled && super.onTouchEvent(event);
  }

}
