/*
 * Edits one image read from the path in the file_path extra. A copy decoded by
 * BitmapIo.decodeSampled against half the screen size is shown fit to the screen, and the mosaic
 * view, crop panel and paint view are layered with it. Three tabs choose which of these takes
 * touches, and the reset tab clears all of them. Saving runs as a background task: it starts from
 * the mosaic bitmap, draws the paint layer over it, crops when the crop panel is visible, and
 * writes to the extra_output path. After a successful save the activity returns both paths as its
 * result.
 */
package com.rendalia.screenrecorder.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;

import com.rendalia.base.analytics.Analytics;
import com.rendalia.base.annotation.ActivityFragmentInitParams;
import com.rendalia.base.base.BaseActivity;
import com.rendalia.base.base.permission.PermissionDialogHelper;
import com.rendalia.base.task.RxAsyncTask;
import com.rendalia.base.widget.CommonToolbar;
import com.rendalia.base.widget.ConfirmDialog;
import com.rendalia.base.widget.PhotoTabView;
import com.rendalia.screenrecorder.R;
import com.beltavan.editlibrary.editimage.EditImageActivity;
import com.beltavan.editlibrary.editimage.fliter.mosaic.DrawMosaicView;
import com.beltavan.editlibrary.editimage.fliter.mosaic.MosaicFilter;
import com.beltavan.editlibrary.editimage.util.BitmapIo;
import com.beltavan.editlibrary.editimage.util.MediaNotifier;
import com.beltavan.editlibrary.editimage.view.CropImageView;
import com.beltavan.editlibrary.editimage.view.CustomPaintView;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

@ActivityFragmentInitParams(layoutId = R.layout.activity_photo_edit)
public class PhotoEditActivity extends BaseActivity {

    private Bitmap bitmap;

    /**
     * Half the display's pixel width and height, set in initData before loadImage and read by
     * LoadImageTask as the decode target. They are static, so all instances share the last values
     * written; a 1080x2340 display gives 540 and 1170.
     */
    static int halfWidth;
    static int halfHeight;

    /**
     * Kept so onDestroy can cancel a load or save still in flight; each new load or save replaces
     * the reference.
     */
    private LoadImageTask loadTask;
    private SaveImageTask saveTask;

    /**
     * Becomes true only through markSaved after a successful write; onBackPressed then returns the
     * result instead of asking before it quits.
     */
    protected boolean saved = false;

    /**
     * Source path from the file_path extra and destination from extra_output; both are handed back
     * in the result intent.
     */
    public String filePath;
    public String outputPath;

    /**
     * 1 for mosaic, 2 for crop and 3 for brush, as set by the tab handlers and resetEdits; it
     * stays 0 until one of them sets it.
     */
    public int editMode = 0;

    @BindView(R.id.main_image)
    ImageViewTouch mainImage;
    @BindView(R.id.tb_mosaic)
    PhotoTabView tb_mosaic;
    @BindView(R.id.tb_crop)
    PhotoTabView tb_crop;
    @BindView(R.id.tb_brush)
    PhotoTabView tb_brush;
    @BindView(R.id.tb_reset)
    PhotoTabView tb_reset;
    @BindView(R.id.mosaic_view)
    DrawMosaicView mosaicView;
    @BindView(R.id.crop_panel)
    CropImageView mCropPanel;
    @BindView(R.id.custom_paint_view)
    CustomPaintView mPaintView;
    @BindView(R.id.toolbar)
    CommonToolbar toolbar;
    /**
     * The activity itself, used as the Context and the finish target from the inner save task and
     * the dialog listener.
     */
    private PhotoEditActivity activity;

    @Override
    protected void initViews() {
        Analytics.trackPic("PicEditViewShow");
        initEditor();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Drops the previous image's edits, reruns listener setup and reloads both the displayed
        // and the mosaic image.
        resetEdits();
        initEditor();
        initData(null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        halfWidth = dm.widthPixels / 2;
        halfHeight = dm.heightPixels / 2;
        filePath = getIntent().getStringExtra("file_path");
        outputPath = getIntent().getStringExtra("extra_output");
        loadImage(filePath);
        loadMosaicImage();
    }

    private void initEditor() {
        activity = this;
        setupListeners();
    }

    private void setupPaintView(final int width, final int height) {
        // Opaque red with a 10 px stroke. The bitmap size is applied in a posted runnable, so it
        // runs later on the UI thread rather than inside this call.
        mPaintView.setColor(0xffff0000);
        mPaintView.setWidth(10.0f);
        mPaintView.post(new Runnable() {
            @Override
            public void run() {
                mPaintView.initPaintBitmap(width, height);
            }
        });
    }

    private void loadMosaicImage() {

        // Runs on the calling thread. When mosaicView.loadBitmap yields null,
        // BitmapFactory.decodeFile decodes the whole file without sampling, and the mosaic is
        // built from that.
        Bitmap srcBitmap = mosaicView.loadBitmap(filePath);
        Bitmap mosaicBitmap = null;
        if (srcBitmap != null) {
            mosaicBitmap = MosaicFilter.makeMosaic(srcBitmap);
        } else {
            mosaicBitmap = MosaicFilter.makeMosaic(BitmapFactory.decodeFile(filePath));
        }
        mosaicView.setMosaicResource(mosaicBitmap);
        mosaicView.setMosaicBrushWidth(20);
    }

    private void showImage(Bitmap bitmap) {
        mainImage.setImageBitmap(bitmap);
        mainImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        mainImage.setScaleEnabled(false);

        // The bitmap rect is read later on the UI thread, not during this call, and becomes the
        // crop frame, so the frame starts out matching the bounds the image view reports for the
        // fitted bitmap.
        mainImage.post(new Runnable() {
            @Override
            public void run() {
                android.graphics.RectF bitmapRect = mainImage.getBitmapRect();

                float w = bitmapRect.right - bitmapRect.left;
                float h = bitmapRect.bottom - bitmapRect.top;

                Log.e("mCropPanel", "RectF height:" + h);
                mCropPanel.setCropRect(bitmapRect);
            }
        });

    }

    private void setupListeners() {

        //将默认编辑模式 置为打码
        tb_mosaic.setSelected(true);
        tb_crop.setSelected(false);
        tb_brush.setSelected(false);
        tb_reset.setSelected(false);
        mCropPanel.setVisibility(View.GONE);
        mPaintView.setTouch(false);
        mosaicView.setTouch(true);

        tb_mosaic.setOnClickListener(this::selectMosaicTab);
        tb_crop.setOnClickListener(this::selectCropTab);
        tb_brush.setOnClickListener(this::selectBrushTab);

        // Reset acts on touch, not click. ACTION_DOWN returns true to keep receiving the gesture
        // and shows the pressed state. ACTION_UP and ACTION_CANCEL both clear that state and reset
        // every edit, so a cancelled press also resets.
        tb_reset.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        tb_reset.setSelected(true);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        tb_reset.setSelected(false);
                        resetEdits();
                        Analytics.trackPic("PicEditViewResetCli");
                        return false;
                }
                return false;
            }
        });

        toolbar.setOnRightTextClickListener(new CommonToolbar.OnRightTextClickListener() {
            @Override
            public void onRightTextClick() {
                Analytics.trackPic("PicEditViewSaveCli");
                saveImage();
            }
        });
    }


    //默认编辑模式种 打码模式
    private void selectMosaicTab(View v) {
        // Each tab handler acts only when its tab is not already selected, so a repeat tap changes
        // nothing and logs no second event.
        if (!tb_mosaic.isSelected()) {
            tb_mosaic.setSelected(true);
            tb_crop.setSelected(false);
            tb_brush.setSelected(false);
            tb_reset.setSelected(false);

            editMode = 1;
            mCropPanel.setTouch(false);
            mosaicView.setTouch(true);
            mPaintView.setTouch(false);
            Analytics.trackPic("PicEditViewMarCli");
        }
    }

    //裁剪模式
    private void selectCropTab(View v) {
        if (!tb_crop.isSelected()) {
            tb_mosaic.setSelected(false);
            tb_crop.setSelected(true);
            tb_brush.setSelected(false);
            tb_reset.setSelected(false);

            editMode = 2;
            mCropPanel.setTouch(true);
            mosaicView.setTouch(false);
            // The mosaic and brush handlers do not hide the panel again. Once crop mode has been
            // entered, the crop is applied at save time until resetEdits hides the panel.
            mCropPanel.setVisibility(View.VISIBLE);
            mPaintView.setTouch(false);
            Analytics.trackPic("PicEditViewCropCli");
        }
    }

    //画笔编辑模式
    private void selectBrushTab(View v) {
        if (!tb_brush.isSelected()) {
            tb_mosaic.setSelected(false);
            tb_crop.setSelected(false);
            tb_brush.setSelected(true);
            tb_reset.setSelected(false);

            editMode = 3;
            mCropPanel.setTouch(false);
            mosaicView.setTouch(false);
            mPaintView.setTouch(true);
            Analytics.trackPic("PicEditViewPenCli");
        }
    }

    /**
     * Clears the mosaic, crop and paint edits and hides the crop panel. It switches to mosaic mode
     * only when that tab is not already selected.
     */
    private void resetEdits() {
        mosaicView.reset();
        mCropPanel.reset();
        mCropPanel.setVisibility(View.GONE);
        mPaintView.reset();
        //恢复到打码模式
        if (!tb_mosaic.isSelected()) {
            tb_mosaic.setSelected(true);
            tb_crop.setSelected(false);
            tb_brush.setSelected(false);
            tb_reset.setSelected(false);

            editMode = 1;
            mCropPanel.setTouch(false);
            mosaicView.setTouch(true);
            mPaintView.setTouch(false);
        }
    }

    private void saveImage() {
        // Blocks a second save while the task runs. onPostExecute or onError enables it again.
        toolbar.getRightText().setEnabled(false);
        startSaving();
    }

    @Override
    public void back(View v) {
        onBackPressed();
    }

    protected void startSaving() {
        saveTask = new SaveImageTask();
        saveTask.execute(bitmap);
    }

    public void loadImage(final String filePath) {
        loadTask = new LoadImageTask();
        loadTask.execute(filePath);
    }

    @Override
    public void onBackPressed() {
        // Three exits. After a save the result is returned; with no edit the activity finishes
        // without setting a result; otherwise a dialog asks first. Confirming finishes without
        // saving, and cancel does nothing here.
        if (saved) {
            finishWithResult();
        } else if (isUnchanged()) {
            finish();
        } else {
            new ConfirmDialog.ConfirmDialogBuilder(this)
                    .setMessage(R.string.dialog_edit_quit_msg)
                    .setNegativeText(R.string.dialog_delete_cancel)
                    .setPositiveText(R.string.dialog_edit_quit_confirm)
                    .setListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            activity.finish();
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onDismiss() {

                        }
                    }).build().show();
        }
    }

    /**
     * A visible crop panel counts as a change even if the frame was never moved, since only
     * visibility is checked for cropping.
     */
    public boolean isUnchanged() {
        return !mosaicView.isEdited() && mCropPanel.getVisibility() != View.VISIBLE && !mPaintView.isEdited();
    }

    protected void finishWithResult() {
        // outputPath is passed to MediaNotifier.scanFile before finish and to postFileEvent after
        // it.
        Intent intent = new Intent();
        intent.putExtra("file_path", filePath);
        intent.putExtra("extra_output", outputPath);
        MediaNotifier.scanFile(this, outputPath);
        setResult(RESULT_OK, intent);
        finish();
        PermissionDialogHelper.InstanceHolder.getInstance().postFileEvent(outputPath);
    }

    private Bitmap getMosaicBitmap() {
        return mosaicView.getMosaicBitmap();
    }

    private Bitmap mergePaintLayer(Bitmap dstBit) {
        // Canvas needs a mutable bitmap, so the input is copied to a mutable ARGB_8888 bitmap and
        // dstBit is not drawn on.
        final Bitmap editBitmap = Bitmap.createBitmap(dstBit).copy(
                Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(editBitmap);
        canvas.save();
        if (mPaintView.getPaintBit() != null) {
            int pw = dstBit.getWidth();
            int ph = dstBit.getHeight();
            int sw = mPaintView.getPaintBit().getWidth();
            int sh = mPaintView.getPaintBit().getHeight();
            // Stretches the paint layer to the destination size on each axis, so strokes land at
            // the same relative place. For example, a 540x1170 layer over a 1080x2340 bitmap is
            // drawn at scale 2. With no paint layer the copy is returned as is.
            canvas.scale((float) pw / (float) sw, (float) ph / (float) sh);
            canvas.drawBitmap(mPaintView.getPaintBit(), 0, 0, null);
        }
        canvas.restore();
        return editBitmap;
    }

    private Bitmap cropBitmap(Bitmap bit) {
        RectF cropRect = mCropPanel.getImageCropRect();
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        int pw = bit.getWidth();
        int ph = bit.getHeight();

        float sw = mCropPanel.getImageRect().width();
        float sh = mCropPanel.getImageRect().height();

        // Maps the crop rect from displayed-image units into bitmap pixels. For example, an image
        // shown 540 wide over a 1080 px bitmap turns left=100 into 200. Edges are rounded and the
        // size kept inside the bitmap.
        matrix.setScale((float) pw / sw, (float) ph / sh);
        matrix.mapRect(cropRect);
        int left = Math.max(0, Math.round(cropRect.left)), top = Math.max(0, Math.round(cropRect.top));
        // The width is the rounded right edge, capped at pw, minus left; left 200 and right 1100
        // on a 1080 px bitmap give a width of 880.
        return Bitmap.createBitmap(bit, left, top, Math.min(Math.round(cropRect.right), pw) - left, Math.min(Math.round(cropRect.bottom), ph) - top);
    }

    public void setEditBitmap(Bitmap bitmap, boolean fillView) {
        // A null result leaves the current image and layers unchanged.
        if (bitmap == null) {
            return;
        }
        // The same bitmap object again is ignored. A new one replaces the shown image, refits the
        // crop frame through showImage and sizes the paint layer to its width and height.
        if (this.bitmap == null || this.bitmap != bitmap) {
            this.bitmap = bitmap;


            mainImage.setImageBitmap(this.bitmap);
            mainImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

            //裁剪区达到全屏
            showImage(this.bitmap);

            //画笔View
            setupPaintView(bitmap.getWidth(), bitmap.getHeight());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the last load and save task started, if any.
        if (loadTask != null) {
            loadTask.cancel();
        }

        if (saveTask != null) {
            saveTask.cancel();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_photo_edit;
    }

    private class LoadImageTask extends RxAsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            // Decodes params[0] against the half-screen size set in initData; onPostExecute hands
            // the result to setEditBitmap, which ignores null.
            return BitmapIo.decodeSampled(params[0], halfWidth, halfHeight);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            setEditBitmap(result, false);
        }
    }


    private class SaveImageTask extends RxAsyncTask<Bitmap, Void, Boolean> {

        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog stays up for the whole save; onPostExecute and onError both
            // dismiss it.
            progressDialog = EditImageActivity.createLoadingDialog(activity,
                    R.string.saving_image, false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Bitmap... dstBit) {
            // With no output path the save reports false, which onPostExecute turns into the error
            // toast.
            if (TextUtils.isEmpty(outputPath)) {
                return false;
            }
            //打码处理图
            Bitmap mosaicBitmap = getMosaicBitmap();

            //画笔的处理
            Bitmap paintedBitmap = mergePaintLayer(mosaicBitmap);

            // Order matters here. The paint layer is drawn over the mosaic bitmap, and the crop is
            // taken from that merge, so strokes outside the crop frame are cut away.
            Bitmap picOperationBitMap;

            //如果处理模式是裁剪
            if (mCropPanel.getVisibility() == View.VISIBLE) {
                //裁剪后的图片
                picOperationBitMap = cropBitmap(paintedBitmap);
            } else {
                picOperationBitMap = paintedBitmap;
            }

            boolean result = BitmapIo.saveBitmap(picOperationBitMap, outputPath);

            // The working bitmaps are recycled once the write returns, whether it succeeded or
            // not.
            mosaicBitmap.recycle();

            paintedBitmap.recycle();

            if (picOperationBitMap != null) {
                picOperationBitMap.recycle();
            }

            return result;
        }

        @Override
        protected void onError(Throwable t) {
            super.onError(t);
            // A thrown error gets the same handling as a false result: the dialog closes, the save
            // button is enabled again and an error toast appears.
            progressDialog.dismiss();
            toolbar.getRightText().setEnabled(true);
            Toast.makeText(activity, R.string.save_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            toolbar.getRightText().setEnabled(true);
            progressDialog.dismiss();
            // saved is set before finishWithResult, so a successful save returns both paths with
            // RESULT_OK.
            if (result) {
                markSaved();
                finishWithResult();
            } else {
                Toast.makeText(activity, R.string.save_error, Toast.LENGTH_SHORT).show();
            }
        }
    }


    public void markSaved() {
        saved = true;
    }
}
