/*
 * Connects WelcomeActivity's annotated fields to views in its layout and wires the checkbox click
 * to onCheckClick. The constructor fills every field from source. unbind nulls them all and
 * detaches the checkbox listener, and it can run only once.
 */
package com.rendalia.screenrecorder.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rendalia.base.widget.CommonToolbar;
import com.rendalia.screenrecorder.R;

public class WelcomeActivity_ViewBinding implements Unbinder {
  private WelcomeActivity target;

  /**
   * Kept so unbind can remove the click listener after the target's own checkbox field is cleared.
   */
  private View checkBoxView;

  public WelcomeActivity_ViewBinding(final WelcomeActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with an exception naming the field when the id is missing or the
    // view has a different type.
    target.recorder_now_tv = Utils.findRequiredViewAsType(source, R.id.recorder_now_tv, "field 'recorder_now_tv'", TextView.class);
    target.terms_privacy_tv = Utils.findRequiredViewAsType(source, R.id.terms_privacy_tv, "field 'terms_privacy_tv'", TextView.class);
    // The description names both uses of the view, the field and the click method, so an error
    // message shows both.
    view = Utils.findRequiredView(source, R.id.cb_check, "field 'cb_check' and method 'onCheckClick'");
    target.cb_check = Utils.castView(view, R.id.cb_check, "field 'cb_check'", CheckBox.class);
    checkBoxView = view;
    // The debouncing listener drops rapid repeated clicks, so onCheckClick runs once per tap burst.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCheckClick();
      }
    });
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", TextView.class);
    target.tv_version = Utils.findRequiredViewAsType(source, R.id.tv_version, "field 'tv_version'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", CommonToolbar.class);
  }

  @Override
  public void unbind() {
    WelcomeActivity target = this.target;
    // A second call throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recorder_now_tv = null;
    target.terms_privacy_tv = null;
    target.cb_check = null;
    target.tv_title = null;
    target.tv_version = null;
    target.toolbar = null;

    checkBoxView.setOnClickListener(null);
    checkBoxView = null;
  }
}
