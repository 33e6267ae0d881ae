/*
 * Floating preview card for a just-taken image, with preview, edit and delete actions. Attaching
 * and detaching the view flips FloatingPreview's visible flag. Each exit ends in
 * FloatingPreview.dismiss(null): a tapped action, a Back or Menu key release, a vertical drag of
 * more than 12 dp, or the auto-dismiss timer. setImagePath supplies the file that the thumbnail
 * and every action work on.
 */
package com.rendalia.screenrecorder.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MotionEventCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rendalia.base.base.permission.PermissionDialogHelper;
import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.callback.Callback;
import com.rendalia.base.model.Models;
import com.rendalia.base.util.DensityUtil;
import com.rendalia.base.util.FileUtils;
import com.rendalia.base.util.ItemList;
import com.rendalia.base.util.NotificationUtils;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.floatball.FloatingPreview;
import com.rendalia.screenrecorder.ui.PhotoEditActivity;
import com.rendalia.screenrecorder.ui.PhotoPreviewActivity;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class FloatingCaptureView extends FrameLayout implements View.OnClickListener {

    private Context context;
    private String imagePath;
    private ImageView logoImage;
    private LinearLayout shareLayout;
    private LinearLayout editLayout;
    private LinearLayout deleteLayout;
    private RelativeLayout mainLayout;

    public FloatingCaptureView(Context context) {
        this(context, null);
    }

    public FloatingCaptureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingCaptureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Keeps FloatingPreview's visible flag in step with whether this view is in a window;
        // onDetachedFromWindow clears it again.
        FloatingPreview.getInstance().setVisible(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FloatingPreview.getInstance().setVisible(false);
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.floating_capture_notification, this, true);
        logoImage = rootView.findViewById(R.id.iv_logo);
        shareLayout = rootView.findViewById(R.id.ll_share);
        editLayout = rootView.findViewById(R.id.ll_edit);
        deleteLayout = rootView.findViewById(R.id.ll_delete);
        mainLayout = rootView.findViewById(R.id.rl_main);
        TextView checkTextView = rootView.findViewById(R.id.tv_check);
        checkTextView.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        editLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        mainLayout.setOnClickListener(this);
        // When the helper's isSupported() returns true, the share row is removed from the layout
        // with GONE.
        if(PermissionDialogHelper.InstanceHolder.getInstance().isSupported()){
            shareLayout.setVisibility(GONE);
        }
        // The 3000 ms auto-dismiss counts from when the view is shown. It fires even if the user
        // is still interacting, but not once this view has gone: a later preview has its own.
        mainLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAttachedToWindow()) {
                    FloatingPreview.getInstance().dismiss(null);
                }
            }
        }, 3000L);
    }

    /**
     * Plays slide_top_out on the main layout and calls callback.onResult(null) when it ends, so
     * callback must not be null. If startAnimation throws, the exception is only printed and the
     * callback is never called.
     */
    public void hideWithAnimation(final Callback callback) {
        Animation slideOut = AnimationUtils.loadAnimation(context, R.anim.slide_top_out);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                callback.onResult(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        try {
            mainLayout.startAnimation(slideOut);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(final String imagePath) {
        this.imagePath = imagePath;
        // The path is stored even when it is null or empty, but then no thumbnail is loaded and
        // the previous one stays.
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }
        // Glide loads the file centre-cropped into the logo image from a Runnable posted to that
        // view, so the request starts from its message queue.
        logoImage.post(new Runnable() {
            @Override
            public void run() {
                Glide.with(context)
                        .load(imagePath)
                        .centerCrop()
                        .into(logoImage);
            }
        });
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // One list serves both the delete event and the preview, and each adds only the current
        // imagePath.
        List<String> urls = new ArrayList<>();
        switch (id) {
            case R.id.ll_edit://edit
                String newImagePath = StoragePaths.newEditImagePath();
                // Returning here also skips the dismiss at the end, so the card stays up when
                // either path is empty.
                if (TextUtils.isEmpty(newImagePath) || TextUtils.isEmpty(imagePath)) {
                    return;
                }
                Intent editIntent = new Intent(context, PhotoEditActivity.class);
                // Starting an activity from a Context that is not an Activity needs NEW_TASK, and
                // this context is whatever created the view.
                editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                editIntent.putExtra("file_path", imagePath);
                editIntent.putExtra("extra_output", newImagePath);
                context.startActivity(editIntent);
                break;
            case R.id.ll_delete://delete
                // The file is deleted first. Then a TYPE_DELETE page holding this one path is
                // posted on the default EventBus, and notification 101 is cancelled.
                FileUtils.deleteFile(imagePath);
                Models.Page deletePage = new Models.Page(Models.Page.TYPE_DELETE);
                urls.add(imagePath);
                deletePage.setItems(urls);
                EventBus.getDefault().post(deletePage);
                NotificationUtils.cancelNotification(101);
                break;
            case R.id.rl_main:
            case R.id.tv_check://preview
                urls.add(imagePath);
                // The helper wraps the single path into an ItemList, which is passed to
                // PhotoPreviewActivity under its imgPathExtra key.
                ItemList itemList = PermissionDialogHelper.InstanceHolder.getInstance().buildFromPaths(urls);
                Intent intent = new Intent(context, PhotoPreviewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(PhotoPreviewActivity.imgPathExtra, itemList);
                context.startActivity(intent);
                break;
        }
        // Reached for every clicked view, including ids with no case here, except after the edit
        // early return.
        FloatingPreview.getInstance().dismiss(null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-up is acted on, so one press of Back or Menu dismisses once; the event is still
        // passed on to super.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_BACK:
                    FloatingPreview.getInstance().dismiss(null);
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private float touchDownY;
    private float touchMoveDistance;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only watches the gesture and returns whatever the default interception gives, so taps
        // still reach the children's click listeners.
        int action = MotionEventCompat.getActionMasked(ev);
        float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // The distance is the offset of the latest move from the down point. A drag 40 px
                // away that comes back to 10 px from the start counts as 10, not 40.
                touchMoveDistance = Math.abs(y - touchDownY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // For example, down at y 100 and last move at y 70 gives 30 px. That is compared
                // with the pixel value of 12 dp, and if it is larger the preview is dismissed on
                // finger up or cancel.
                if (touchMoveDistance > DensityUtil.dp2px(context, 12)) {
                    FloatingPreview.getInstance().dismiss(null);
                }
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }
}
