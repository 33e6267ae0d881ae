/*
 * Turns the ordered list of image paths from the intent into HighlightItems for StitchImagesView,
 * where the user trims each image. A tap on the toolbar's right text runs StitchTask. The task
 * disables that text, shows a loading dialog and calls stitch in the background with the view's
 * current items. On success it scans the file into the media store, posts a file event, opens the
 * file in PhotoPreviewActivity and finishes. On failure it shows a toast and enables the text
 * again. stitch reads each item's kept bounds and view scale to decide which part of each image
 * goes into the output.
 */
package com.rendalia.screenrecorder.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.widget.Toast;

import butterknife.BindView;

import com.beltavan.editlibrary.editimage.EditImageActivity;
import com.beltavan.editlibrary.editimage.util.BitmapIo;
import com.beltavan.editlibrary.editimage.util.MediaNotifier;
import com.rendalia.base.annotation.ActivityFragmentInitParams;
import com.rendalia.base.base.BaseActivity;
import com.rendalia.base.base.permission.PermissionDialogHelper;
import com.rendalia.base.base.permission.StoragePaths;
import com.rendalia.base.task.RxAsyncTask;
import com.rendalia.base.util.ImageUtils;
import com.rendalia.base.util.ItemList;
import com.rendalia.base.widget.CommonToolbar;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.model.HighlightItem;
import com.rendalia.screenrecorder.widget.StitchImagesView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stitches the screenshots handed under "intent_stitch_list" (an ItemList of paths, in order)
 * into one tall PNG: each image's kept slice, scaled to the narrowest width, one under another.
 * The result is saved as a new edited image and opened in the preview.
 */
@ActivityFragmentInitParams(layoutId = R.layout.activity_stitch_images)
public class StitchImagesActivity extends BaseActivity {

    @BindView(R.id.stitchImagesView)
    StitchImagesView stitchImagesView;

    @BindView(R.id.toolbar)
    CommonToolbar toolbar;

    @Override
    protected void initViews() {
        // The item title carries the file path, and stitch later decodes from getTitle, so the
        // title must stay the path.
        ItemList paths = (ItemList) getIntent().getSerializableExtra("intent_stitch_list");
        List<HighlightItem> items = new ArrayList<>();
        for (Object path : paths.getItems()) {
            HighlightItem item = new HighlightItem();
            item.setTitle((String) path);
            items.add(item);
        }
        stitchImagesView.setItems(items);
        // Each tap starts a new StitchTask; onPreExecute disables the right text and onPostExecute
        // enables it again.
        toolbar.setOnRightTextClickListener(new CommonToolbar.OnRightTextClickListener() {
            @Override
            public void onRightTextClick() {
                new StitchTask().execute();
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_stitch_images;
    }

    /**
     * Draws the kept slices and saves them; gives the new file's path, or null if it could not be
     * written.
     */
    private String stitch(List<HighlightItem> items) {
        List<Rect> slices = new ArrayList<>();
        // Starts at MAX_VALUE so the first image's width replaces it; it ends as the narrowest
        // full image width, and every slice is scaled to that width.
        int width = Integer.MAX_VALUE;
        for (HighlightItem item : items) {
            // size[0] is the width and size[1] the height in image pixels, as the Rect below uses
            // them.
            Integer[] size = ImageUtils.getImageSize(item.getTitle());
            Rect slice = new Rect(0, 0, size[0], size[1]);
            RectF kept = item.getBounds();
            // The kept part is in view pixels; the scale is view pixels per image pixel.
            if (kept != null && item.getScale() > 0) {
                // Example: scale 0.5 (a 1080-pixel-wide image shown 540 wide) with kept top 100
                // and bottom 400 gives slice rows 200 to 800.
                slice.set(Math.round(kept.left / item.getScale()), Math.round(kept.top / item.getScale()),
                        Math.round(kept.right / item.getScale()), Math.round(kept.bottom / item.getScale()));
                // Clips the rounded slice to the image bounds, so rounding or a bound past the
                // edge is pulled back inside the bitmap.
                slice.intersect(0, 0, size[0], size[1]);
            }
            slices.add(slice);
            // The output width is the narrowest full image width, not the narrowest slice width.
            width = Math.min(width, size[0]);
        }
        int[] heights = new int[slices.size()];
        int height = 0;
        for (int i = 0; i < slices.size(); i++) {
            // Keeps each slice's aspect ratio at the common width; e.g. a slice 1080 wide and 600
            // tall at width 720 gets 400 rows.
            heights[i] = Math.round(slices.get(i).height() * width / (float) slices.get(i).width());
            // The total is the sum of the scaled heights, so the slices fill the canvas from top
            // to bottom with no gap.
            height += heights[i];
        }
        // Screenshots are opaque, so 565 halves the memory of the tall bitmap.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(result);
        // FILTER_BITMAP_FLAG smooths the scaling that drawBitmap applies to each slice.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        int top = 0;
        for (int i = 0; i < slices.size(); i++) {
            // Decodes each full image at its own size, one at a time, and recycles it after
            // drawing, so only one source bitmap is held besides the result.
            Bitmap image = BitmapFactory.decodeFile(items.get(i).getTitle());
            // Draws the slice, given in image pixels, into the band from top to top + heights[i]
            // at the full output width.
            canvas.drawBitmap(image, slices.get(i), new Rect(0, top, width, top + heights[i]), paint);
            image.recycle();
            top += heights[i];
        }
        // The file is written only after every slice is drawn, and result is recycled whether or
        // not the save succeeded.
        String path = StoragePaths.newEditImagePath();
        boolean saved = BitmapIo.saveBitmap(result, path);
        result.recycle();
        return saved ? path : null;
    }

    /**
     * Runs stitch in the background with a progress dialog shown; only the pre and post steps
     * touch the dialog and the toolbar.
     */
    private class StitchTask extends RxAsyncTask<Void, Void, String> {
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            toolbar.getRightText().setEnabled(false);
            progressDialog = EditImageActivity.createLoadingDialog(StitchImagesActivity.this, R.string.saving_image, false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Reads the view's current items, so the user's latest trims are used.
            return stitch(stitchImagesView.getItems());
        }

        @Override
        protected void onError(Throwable throwable) {
            // An exception in stitch goes down the null path of onPostExecute, which dismisses the
            // dialog and shows the save error.
            onPostExecute(null);
        }

        @Override
        protected void onPostExecute(String path) {
            progressDialog.dismiss();
            toolbar.getRightText().setEnabled(true);
            if (path == null) {
                Toast.makeText(StitchImagesActivity.this, R.string.save_error, Toast.LENGTH_SHORT).show();
                return;
            }
            // Adds the new file to the media store before it is shown in the preview.
            MediaNotifier.scanFile(StitchImagesActivity.this, path);
            PermissionDialogHelper.InstanceHolder.getInstance().postFileEvent(path);
            List<String> paths = new ArrayList<>();
            paths.add(path);
            Intent intent = new Intent(StitchImagesActivity.this, PhotoPreviewActivity.class);
            // The preview gets a one-path list, converted into its extra by
            // PermissionDialogHelper.
            intent.putExtra(PhotoPreviewActivity.imgPathExtra, PermissionDialogHelper.InstanceHolder.getInstance().buildFromPaths(paths));
            startActivity(intent);
            // Finishing here means going back from the preview skips the stitch list.
            finish();
        }
    }
}
