/*
 * Connects PhotoPreviewActivity's four view fields and its two click handlers to the inflated
 * layout, and undoes this in unbind. The constructor looks up each id as required and casts it to
 * the field's type. Clicks on edit and delete go through debouncing listeners to onEdit and
 * onDelete, and those two views are kept so that unbind can detach their listeners. unbind clears
 * target first, so a second call throws.
 */
package com.rendalia.screenrecorder.ui;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rendalia.base.widget.CommonToolbar;
import com.rendalia.screenrecorder.R;

public class PhotoPreviewActivity_ViewBinding implements Unbinder {
    private PhotoPreviewActivity target;

    private View editView;

    private View deleteView;

    public PhotoPreviewActivity_ViewBinding(final PhotoPreviewActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType fails with the quoted description if the id is missing or the
        // view has the wrong type.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", CommonToolbar.class);
        target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPager.class);
        target.ll_share = Utils.findRequiredViewAsType(source, R.id.ll_share, "field 'll_share'", LinearLayout.class);
        target.ll_bottom = Utils.findRequiredViewAsType(source, R.id.ll_bottom, "field 'll_bottom'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.ll_edit, "method 'onEdit'");
        editView = view;
        // A DebouncingOnClickListener drops rapid repeat taps, so a double tap opens the editor
        // only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onEdit(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ll_delete, "method 'onDelete'");
        deleteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onDelete(v);
            }
        });
    }

    @Override
    public void unbind() {
        PhotoPreviewActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.mPager = null;
        target.ll_share = null;
        target.ll_bottom = null;

        // Listeners are removed so the views no longer hold a reference to the activity.
        editView.setOnClickListener(null);
        editView = null;
        deleteView.setOnClickListener(null);
        deleteView = null;
    }
}
