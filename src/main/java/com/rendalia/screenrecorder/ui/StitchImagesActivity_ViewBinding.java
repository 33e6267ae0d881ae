/*
 * Binds StitchImagesActivity's stitchImagesView and toolbar fields to the layout, each looked up
 * as required and cast to its field type. unbind nulls both fields; target is cleared first, so
 * calling unbind twice throws IllegalStateException.
 */
package com.rendalia.screenrecorder.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rendalia.base.widget.CommonToolbar;
import com.rendalia.screenrecorder.R;
import com.rendalia.screenrecorder.widget.StitchImagesView;

public class StitchImagesActivity_ViewBinding implements Unbinder {
    private StitchImagesActivity target;

    public StitchImagesActivity_ViewBinding(StitchImagesActivity target, View source) {
        this.target = target;

        // Fails with the quoted field description if the id is missing or not a StitchImagesView.
        target.stitchImagesView = Utils.findRequiredViewAsType(source, R.id.stitchImagesView, "field 'stitchImagesView'", StitchImagesView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", CommonToolbar.class);
    }

    @Override
    public void unbind() {
        StitchImagesActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.stitchImagesView = null;
        target.toolbar = null;
    }
}
