/*
 * A rename dialog with an edit box prefilled with the current name, OK and Cancel buttons, and
 * results reported through RenameListener. ButterKnife binds the views and the click method in
 * onCreateView, and onViewCreated fills in the name. onStart sizes and centres the window, and
 * onResume focuses the box and raises the keyboard. OK with non-empty text dismisses the dialog
 * and hands over the text, while empty text only shows a toast. Cancel dismisses the dialog and
 * calls onCancel.
 */
package com.rendalia.screenrecorder.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.rendalia.base.util.ActivityLauncher;
import com.rendalia.screenrecorder.R;

public class VideoRenameDialog extends DialogFragment {
    Unbinder unbinder;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.edit)
    EditText edit;
    @BindView(R.id.cancel)
    Button cancel;
    @BindView(R.id.ok)
    Button ok;
    private Activity activity = null;
    private String name = null;
    private RenameListener listener = null;
    private View rootView = null;

    public VideoRenameDialog() {
        activity = getActivity();
    }

    /**
     * Read in onViewCreated, so set it before the view is created. A null name leaves the box
     * empty.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setRenameListener(RenameListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the standard dialog frame, leaving the look to the given theme and
        // the inflated layout.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_video_rename, container, false);
        // Fills the @BindView fields and routes both button clicks to onClick. The returned
        // Unbinder must be released in onDestroyView.
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        edit.setText(name);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(getActivity() != null){
            Window window = getDialog().getWindow();
            if(window != null){
                // A transparent window background, so only the inflated layout is drawn.
                window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = Gravity.CENTER;
                // Width is 80% of the screen width and height is 70% of that width, both
                // truncated. On a 1080 px wide screen: (int)(1080*0.8)=864, then
                // (int)(864*0.7)=604.
                params.width = (int) (dm.widthPixels * 0.8);
                params.height = (int) (params.width * 0.7);
                window.setAttributes(params);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //弹出键盘
        showKeyboard(edit);
    }

    /**
     * 弹出键盘
     */
    public void showKeyboard(EditText et) {
        // 设置可获得焦点
        et.requestFocus();
        // 弹出键盘
        InputMethodManager inputMethodManager = (InputMethodManager) (et.getContext()).getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, and in that case the box is focused but no keyboard is
        // requested.
        if (inputMethodManager != null)
            inputMethodManager.showSoftInput(et, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound fields and detaches the click listeners. The binding throws if unbind
        // runs a second time.
        unbinder.unbind();
    }

    @OnClick({R.id.cancel, R.id.ok})
    public void onClick(View v){
        switch (v.getId()){
            case R.id.ok:
                String str = edit.getText().toString();
                if(!TextUtils.isEmpty(str)){
                    // The dialog is dismissed before the listener runs. dismissAllowingStateLoss
                    // still works after the host has saved its state, where plain dismiss would
                    // throw.
                    dismissAllowingStateLoss();
                    if(listener != null) listener.onRename(str);
                }else{
                    // Empty text keeps the dialog open so the user can type again.
                    ActivityLauncher.showToast(getActivity(), R.string.video_rename_invalidate_name, Toast.LENGTH_SHORT);
                }
                break;
            case R.id.cancel:
                dismissAllowingStateLoss();
                if(listener != null) listener.onCancel();
                break;
            default:
                break;
        }
    }

    public interface RenameListener {
        public void onRename(String newName);

        public void onCancel();
    }
}
