/*
 * Full-screen drawing overlay with a toolbar over a VideoPaintView. The colour and size pickers
 * feed their choices straight into the paint view. onClick dispatches toolbar taps by view id to
 * close the overlay, take a screenshot, toggle the eraser, undo, or show and hide the colour and
 * size panel. Closing goes through the same removeFullScreenView call that FloatMenuView makes on
 * a stop.
 */
package com.rendalia.screenrecorder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rendalia.base.base.permission.PermissionDialogHelper;
import com.rendalia.base.base.permission.PermissionManager;
import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.capture.ScreenCapture;
import com.rendalia.screenrecorder.floatball.FloatBallManager;
import com.beltavan.editlibrary.editimage.view.VideoPaintView;

public class PaintFloatingView extends RelativeLayout implements View.OnClickListener {

    private ImageView paintCloseIcon;
    private ImageView cutIcon;
    private ImageView eraserIcon;

    private ImageView revokeIcon;
    private ImageView paletteIcon;
    private VideoPaintView paintView;
    /**
     * True while the eraser is off, so the next tap turns it on.
     */
    private boolean eraserOff = true;
    private ColorPickerView colorPicker;//颜色选择
    private SizePickerView sizePicker;//画笔大小
    private LinearLayout colorSizeLayout;
    private ImageView closeIcon;
    private Context context;

    /**
     * Every constructor ends here, so context is stored before initViews runs and is always set.
     */
    public PaintFloatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    public PaintFloatingView(Context context) {
        this(context, null);
    }

    public PaintFloatingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.screen_video_paint_floating_layout, this, true);
        colorSizeLayout = view.findViewById(R.id.ll_paint_color_size);
        cutIcon = view.findViewById(R.id.paint_cut_iv);
        eraserIcon = view.findViewById(R.id.paint_eraser_iv);
        revokeIcon = view.findViewById(R.id.paint_revoke_iv);
        paletteIcon = view.findViewById(R.id.paint_palette_iv);
        paintCloseIcon = view.findViewById(R.id.paint_close_iv);
        paintView = view.findViewById(R.id.paint_view);
        colorPicker = view.findViewById(R.id.color_view);//颜色选择
        sizePicker = view.findViewById(R.id.size_view);
        closeIcon = view.findViewById(R.id.iv_close);
        // Starting stroke width until the size picker reports a value.
        paintView.setWidth(10);
        colorPicker.setOnColorListener(this::onColorChanged);
        sizePicker.setOnSizeListener(this::onSizeChanged);
        paintView.setRevokeView(revokeIcon);

        cutIcon.setOnClickListener(this);
        eraserIcon.setOnClickListener(this);
        revokeIcon.setOnClickListener(this);
        paletteIcon.setOnClickListener(this);
        paintCloseIcon.setOnClickListener(this);
        closeIcon.setOnClickListener(this);
    }

    private void onColorChanged(int color, String hex) {
        // The size picker's tip colour follows the stroke colour.
        sizePicker.setColorTipColor(color);
        paintView.setColor(color);
    }

    private void onSizeChanged(int currentSize) {
        // Replaces the width of 10 set at startup; the value goes to the paint view unchanged.
        paintView.setWidth(currentSize);
    }

    @Override
    public void onClick(View v) {
        // Ids without a case are ignored.
        switch (v.getId()) {
            case R.id.paint_close_iv:
                FloatBallManager.getInstance().removeFullScreenView();
                break;
            case R.id.paint_cut_iv:
                //截屏
                PermissionDialogHelper.InstanceHolder.getInstance().requestScreenCapturePermission(context, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onDialogShown() {

                    }

                    @Override
                    public void onGranted() {
                        // Only a granted request captures, each time to a new path from
                        // StoragePaths; a denied one does nothing.
                        ScreenCapture.InstanceHolder.getInstance().captureScreenToFile(StoragePaths.newCaptureImagePath());
                    }

                    @Override
                    public void onDenied() {

                    }
                });
                break;
            case R.id.paint_eraser_iv:
                //橡皮开关
                if (eraserOff) {
                    // 打开
                    paintView.setEraser(true);
                    eraserIcon.setImageResource(R.drawable.paint_eraser_select_icon);
                } else {
                    paintView.setEraser(false);
                    eraserIcon.setImageResource(R.drawable.paint_eraser_icon);
                }
                // Flipped after the branch, so the first tap turns the eraser on with the selected
                // icon and the second turns it off again.
                eraserOff = !eraserOff;
                break;
            case R.id.paint_revoke_iv:
                //撤销
                paintView.undo();
                break;
            case R.id.paint_palette_iv:
                //开启颜色选择弹框
                colorSizeLayout.setVisibility(VISIBLE);
                break;
            // The panel that the palette opens is closed only here; a palette tap never hides it.
            case R.id.iv_close:
                //关闭颜色选择弹框
                colorSizeLayout.setVisibility(GONE);
                break;
        }
    }
}
