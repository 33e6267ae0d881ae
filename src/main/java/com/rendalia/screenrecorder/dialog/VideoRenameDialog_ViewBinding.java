/*
 * Connects VideoRenameDialog's annotated fields to views in the inflated layout and sends clicks
 * on the cancel and ok buttons to its onClick. The constructor looks up all four views and fails
 * if a required id is missing or has the wrong type. unbind reverses this by nulling the fields
 * and removing the click listeners, and it may run only once.
 */
package com.rendalia.screenrecorder.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rendalia.screenrecorder.R;

public class VideoRenameDialog_ViewBinding implements Unbinder {
  private VideoRenameDialog target;

  private View cancelClickView;

  private View okClickView;

  public VideoRenameDialog_ViewBinding(final VideoRenameDialog target, View view) {
    this.target = target;

    target.edit = Utils.findRequiredViewAsType(view, R.id.edit, "field 'edit'", EditText.class);
    View view_cancel = Utils.findRequiredView(view, R.id.cancel, "field 'cancel' and method 'onClick'");
    target.cancel = Utils.castView(view_cancel, R.id.cancel, "field 'cancel'", Button.class);
    // The clicked views are kept so unbind can detach their listeners after the fields are
    // cleared.
    cancelClickView = view_cancel;
    // ButterKnife's debouncing listener ignores a rapid repeat click, so a double tap does not run
    // onClick twice.
    view_cancel.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    View view_ok = Utils.findRequiredView(view, R.id.ok, "field 'ok' and method 'onClick'");
    target.ok = Utils.castView(view_ok, R.id.ok, "field 'ok'", Button.class);
    okClickView = view_ok;
    view_ok.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.title = Utils.findRequiredViewAsType(view, R.id.title, "field 'title'", TextView.class);
  }

  @Override
  public void unbind() {
    VideoRenameDialog target = this.target;
    // A second unbind finds target already null and throws instead of clearing nothing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.edit = null;
    target.cancel = null;
    target.ok = null;
    target.title = null;

    cancelClickView.setOnClickListener(null);
    cancelClickView = null;
    okClickView.setOnClickListener(null);
    okClickView = null;
  }
}
