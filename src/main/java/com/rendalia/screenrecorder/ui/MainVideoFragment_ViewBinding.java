/*
 * Connects MainVideoFragment to its layout: each required view is looked up by id and cast into
 * the fragment's fields. Utils.findRequiredView throws when an id is missing, naming the field or
 * method in its message. unbind nulls those fields and clears the click listeners.
 */
package com.rendalia.screenrecorder.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rendalia.base.widget.CommonEmptyView;
import com.rendalia.base.widget.CommonToolbar;
import com.rendalia.screenrecorder.R;

/**
 * Binds the fragment's views to its fields and sends clicks on the record button and test_page to
 * onButtonClick.
 */
public class MainVideoFragment_ViewBinding implements Unbinder {
  private MainVideoFragment target;

  /**
   * Kept only so unbind can clear the click listeners of these views.
   */
  private View recordButtonView;

  private View testPageView;

  public MainVideoFragment_ViewBinding(final MainVideoFragment target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", CommonToolbar.class);
    target.videoRecyclerView = Utils.findRequiredViewAsType(source, R.id.video_recycler_view, "field 'videoRecyclerView'", RecyclerView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.main_video_record_button, "field 'main_video_record_button' and method 'onButtonClick'");
    target.main_video_record_button = Utils.castView(view, R.id.main_video_record_button, "field 'main_video_record_button'", ImageView.class);
    recordButtonView = view;
    // ButterKnife's debouncing listener ignores repeat clicks in quick succession before calling
    // onButtonClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonClick(p0);
      }
    });
    target.main_video_record_time = Utils.findRequiredViewAsType(source, R.id.main_video_record_time, "field 'main_video_record_time'", TextView.class);
    target.commonEmptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'commonEmptyView'", CommonEmptyView.class);
    target.fake_time_tv_main = Utils.findRequiredViewAsType(source, R.id.fake_time_tv_main, "field 'fake_time_tv_main'", TextView.class);
    view = Utils.findRequiredView(source, R.id.test_page, "method 'onButtonClick'");
    testPageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonClick(p0);
      }
    });
  }

  /**
   * A second call throws, as target is cleared on the first. Afterwards the fragment's view fields
   * are null, which the fragment's callbacks check for.
   */
  @Override
  public void unbind() {
    MainVideoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.videoRecyclerView = null;
    target.main_video_record_button = null;
    target.main_video_record_time = null;
    target.commonEmptyView = null;
    target.fake_time_tv_main = null;

    recordButtonView.setOnClickListener(null);
    recordButtonView = null;
    testPageView.setOnClickListener(null);
    testPageView = null;
  }
}
