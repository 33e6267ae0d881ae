/*
 * Binds MainImageFragment's view fields and click handlers from an inflated layout root, and
 * clears them on unbind. Each required lookup fails with a message naming the field or method if
 * the id is missing or has the wrong type. The two clickable views get debouncing listeners that
 * forward to onFloatImageClick and tvCancel, and they are kept so unbind can detach them.
 */
package com.rendalia.screenrecorder.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rendalia.base.widget.CommonToolbar;
import com.rendalia.screenrecorder.R;

public class MainImageFragment_ViewBinding implements Unbinder {
  private MainImageFragment target;

  private View cancelView;

  private View floatImageView;

  public MainImageFragment_ViewBinding(final MainImageFragment target, View source) {
    this.target = target;

    View view;
    target.recyclerViewImages = Utils.findRequiredViewAsType(source, R.id.rv_images, "field 'recyclerViewImages'", RecyclerView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", CommonToolbar.class);
    target.ll_edit_bar = Utils.findRequiredViewAsType(source, R.id.ll_edit_bar, "field 'll_edit_bar'", LinearLayout.class);
    // rl_float_image is both a field and a click target, so its lookup message names both.
    view = Utils.findRequiredView(source, R.id.rl_float_image, "field 'rl_float_image' and method 'onFloatImageClick'");
    target.rl_float_image = Utils.castView(view, R.id.rl_float_image, "field 'rl_float_image'", RelativeLayout.class);
    floatImageView = view;
    // Debouncing ignores taps that repeat before the next frame, so one gesture cannot start two
    // selections or permission requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFloatImageClick();
      }
    });
    target.ll_empty = Utils.findRequiredViewAsType(source, R.id.ll_empty, "field 'll_empty'", LinearLayout.class);
    // tv_cancel has no field; cancelView is the only reference, kept for unbind.
    view = Utils.findRequiredView(source, R.id.tv_cancel, "method 'tvCancel'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.tvCancel();
      }
    });
  }

  /**
   * Usable once: target is nulled first, so a second call throws. Fields are cleared so the
   * fragment drops its view references, and listeners are removed so the views drop the fragment.
   */
  @Override
  public void unbind() {
    MainImageFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerViewImages = null;
    target.toolbar = null;
    target.ll_edit_bar = null;
    target.rl_float_image = null;
    target.ll_empty = null;

    floatImageView.setOnClickListener(null);
    floatImageView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
