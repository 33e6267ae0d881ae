/*
 * An overlay view that asks the user to allow or deny, with title and content taken from string
 * resources given to the constructor. Attaching and detaching report visibility to OverlayManager.
 * A click on either button passes the choice to the state listener held by CallbackManager, and
 * that click, or a released back or menu key, asks OverlayManager to dismiss the view.
 */
package com.rendalia.base.widget;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rendalia.base.base.R;
import com.rendalia.base.callback.CallbackManager;
import com.rendalia.base.window.OverlayManager;

/**
 * 悬浮显示的权限确认视图，点击按钮后回调结果并关闭。
 */
public class FloatingCapturePermissionView extends FrameLayout implements View.OnClickListener {

  private TextView titleView;
  private TextView contentView;
  private Button denyButton;
  private Button allowButton;
  private String title;
  private String content;
  private Context context;

  public FloatingCapturePermissionView(Context context, int titleResId, int contentResId) {
    super(context);
    // The strings are resolved before initViews, which writes them into the views.
    title = context.getResources().getString(titleResId);
    content = context.getResources().getString(contentResId);
    this.context = context;

    initViews();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Marks the overlay as shown for as long as this view sits in a window, and detaching clears
    // the mark.
    OverlayManager.getInstance().setVisible(true);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    OverlayManager.getInstance().setVisible(false);
  }

  private void initViews() {
    View view =
        LayoutInflater.from(getContext()).inflate(R.layout.floating_capture_permission, this, true);
    titleView = view.findViewById(R.id.dialog_title);
    contentView = view.findViewById(R.id.dialog_content);
    denyButton = view.findViewById(R.id.dialog_btn_deny);
    allowButton = view.findViewById(R.id.dialog_btn_allow);
    denyButton.setOnClickListener(this);
    allowButton.setOnClickListener(this);

    titleView.setText(title);
    contentView.setText(content);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.dialog_btn_deny) {
      // Only the registered state listener gets the result. With none, the click still dismisses.
      if (CallbackManager.getInstance().getStateListener() != null) {
        CallbackManager.getInstance().getStateListener().onDeny();
      }
    } else if (id == R.id.dialog_btn_allow) {
      // The listener is fetched twice, once to test and once to call, on the singleton each time.
      if (CallbackManager.getInstance().getStateListener() != null) {
        CallbackManager.getInstance().getStateListener().onAllow();
      }
    }
    // Runs for any click routed here, whether or not a listener took the result.
    OverlayManager.getInstance().dismiss();
  }

  // 捕捉返回键和菜单键
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Acts only on key release, so one press asks for one dismissal.
    if (event.getAction() == KeyEvent.ACTION_UP) {
      int keyCode = event.getKeyCode();
      switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_BACK: {
          OverlayManager.getInstance().dismiss();
          break;
        }
      }
    }
    // The event still goes to the superclass, so dismissing does not consume it.
    return super.dispatchKeyEvent(event);
  }
}
