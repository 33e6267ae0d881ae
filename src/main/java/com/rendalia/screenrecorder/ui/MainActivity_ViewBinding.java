/*
 * Butter Knife binding for MainActivity: it looks up each bound view by id, casts it into the
 * activity's package-private field and attaches debouncing click listeners that forward taps on
 * the stitch and delete tabs to onStitchClick and onDeleteClick. unbind clears those fields and
 * detaches both listeners, and it may run once per binding.
 */
package com.rendalia.screenrecorder.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rendalia.base.widget.CustomViewPager;
import com.rendalia.base.widget.MainEditTabView;
import com.rendalia.base.widget.MainTabView;
import com.rendalia.screenrecorder.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * The stitch and delete views are kept here so unbind can still detach their listeners after the
   * activity's fields are nulled.
   */
  private View stitchView;

  private View deleteView;

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // The findRequired helpers throw when the id is absent from the layout or the view has another
    // type; the string names the field for that error.
    target.ll_bottom = Utils.findRequiredViewAsType(source, R.id.ll_bottom, "field 'll_bottom'", LinearLayout.class);
    target.tb_video = Utils.findRequiredViewAsType(source, R.id.tb_video, "field 'tb_video'", MainTabView.class);
    target.tb_image = Utils.findRequiredViewAsType(source, R.id.tb_image, "field 'tb_image'", MainTabView.class);
    target.tb_setting = Utils.findRequiredViewAsType(source, R.id.tb_setting, "field 'tb_setting'", MainTabView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.tb_stitch, "field 'tb_stitch' and method 'onStitchClick'");
    target.tb_stitch = Utils.castView(view, R.id.tb_stitch, "field 'tb_stitch'", MainEditTabView.class);
    stitchView = view;
    // The debouncing listener drops rapid repeat taps before forwarding to onStitchClick; the
    // delete tab below is wired the same way.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onStitchClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tb_delete, "field 'tb_delete' and method 'onDeleteClick'");
    target.tb_delete = Utils.castView(view, R.id.tb_delete, "field 'tb_delete'", MainEditTabView.class);
    deleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDeleteClick();
      }
    });
    target.tb_share = Utils.findRequiredViewAsType(source, R.id.tb_share, "field 'tb_share'", MainEditTabView.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.fragment_container, "field 'viewPager'", CustomViewPager.class);
    target.ll_image_controller = Utils.findRequiredViewAsType(source, R.id.ll_image_controller, "field 'll_image_controller'", LinearLayout.class);
    target.bottom_layout_container = Utils.findRequiredViewAsType(source, R.id.bottom_layout_container, "field 'bottom_layout_container'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // target is cleared first, so a second unbind throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ll_bottom = null;
    target.tb_video = null;
    target.tb_image = null;
    target.tb_setting = null;
    target.tb_stitch = null;
    target.tb_delete = null;
    target.tb_share = null;
    target.viewPager = null;
    target.ll_image_controller = null;
    target.bottom_layout_container = null;

    // Listeners are removed so the views no longer call into the released activity.
    stitchView.setOnClickListener(null);
    stitchView = null;
    deleteView.setOnClickListener(null);
    deleteView = null;
  }
}
