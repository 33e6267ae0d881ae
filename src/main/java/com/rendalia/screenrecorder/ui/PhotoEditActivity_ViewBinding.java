/*
 * Binds PhotoEditActivity's nine view fields to the views with matching ids under the given root,
 * checking each view's type, and clears them again on unbind. The constructor fills every field at
 * once, so the activity's views are usable as soon as the binding exists. unbind reverses this and
 * can run only once per binding.
 */
package com.rendalia.screenrecorder.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rendalia.base.widget.CommonToolbar;
import com.rendalia.base.widget.PhotoTabView;
import com.rendalia.screenrecorder.R;
import com.beltavan.editlibrary.editimage.fliter.mosaic.DrawMosaicView;
import com.beltavan.editlibrary.editimage.view.CropImageView;
import com.beltavan.editlibrary.editimage.view.CustomPaintView;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class PhotoEditActivity_ViewBinding implements Unbinder {
    private PhotoEditActivity target;

    public PhotoEditActivity_ViewBinding(PhotoEditActivity target, View source) {
        this.target = target;

        // Each lookup goes through Utils.findRequiredViewAsType, which throws when the id is
        // absent or the view has another type; the quoted field name is used in that error
        // message.
        target.mainImage = Utils.findRequiredViewAsType(source, R.id.main_image, "field 'mainImage'", ImageViewTouch.class);
        target.tb_mosaic = Utils.findRequiredViewAsType(source, R.id.tb_mosaic, "field 'tb_mosaic'", PhotoTabView.class);
        target.tb_crop = Utils.findRequiredViewAsType(source, R.id.tb_crop, "field 'tb_crop'", PhotoTabView.class);
        target.tb_brush = Utils.findRequiredViewAsType(source, R.id.tb_brush, "field 'tb_brush'", PhotoTabView.class);
        target.tb_reset = Utils.findRequiredViewAsType(source, R.id.tb_reset, "field 'tb_reset'", PhotoTabView.class);
        target.mosaicView = Utils.findRequiredViewAsType(source, R.id.mosaic_view, "field 'mosaicView'", DrawMosaicView.class);
        target.mCropPanel = Utils.findRequiredViewAsType(source, R.id.crop_panel, "field 'mCropPanel'", CropImageView.class);
        target.mPaintView = Utils.findRequiredViewAsType(source, R.id.custom_paint_view, "field 'mPaintView'", CustomPaintView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", CommonToolbar.class);
    }

    @Override
    public void unbind() {
        PhotoEditActivity target = this.target;
        // The target reference is dropped first, so a second call finds null and throws
        // IllegalStateException instead of clearing the fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mainImage = null;
        target.tb_mosaic = null;
        target.tb_crop = null;
        target.tb_brush = null;
        target.tb_reset = null;
        target.mosaicView = null;
        target.mCropPanel = null;
        target.mPaintView = null;
        target.toolbar = null;
    }
}
