/*
 * Base for dialog fragments that shows a frameless, themed dialog 80% of the screen wide.
 * onCreateView inflates the subclass layout into rootView. onViewCreated then runs parseArguments,
 * but only when arguments exist, followed by loadData, bindListeners and initViews. onStart
 * centres the window over a transparent background. Subclasses supply the layout id and the three
 * abstract hooks, and look up views through findView.
 */
package com.rendalia.base.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.rendalia.base.base.R;

/**
 * dialog基类
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected String logTag = "BaseDialog";
    protected View rootView = null;
    protected Activity activity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because DialogFragment attaches the returned view itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: arguments are parsed first, then loadData looks up the views that
        // bindListeners and initViews use.
        initArguments();
        loadData();
        bindListeners();
        initViews();
    }

    private void initArguments() {
        Bundle args = getArguments();
        if (null != args) {
            parseArguments(args);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getActivity() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = Gravity.CENTER;
                // The width is 80% of the display width, truncated by the cast: 1080 px gives 864
                // px. The height follows the content.
                params.width = (int) (dm.widthPixels * 0.8);
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
            }
        }
    }

    protected void parseArguments(Bundle args) {
    }

    protected abstract void initViews();

    protected abstract void bindListeners();

    protected abstract void loadData();

    protected abstract int getLayoutId();

    /**
     * Valid only after onCreateView has set rootView. The unchecked cast fails with
     * ClassCastException at the caller's assignment if the view has a different type.
     */
    protected <T extends View> T findView(int id) {
        return (T) (rootView.findViewById(id));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
