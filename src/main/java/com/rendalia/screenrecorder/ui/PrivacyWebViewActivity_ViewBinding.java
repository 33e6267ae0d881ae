/*
 * Binds PrivacyWebViewActivity's progress bar and WebView fields to views in the layout, each
 * looked up as required and cast to its type. unbind nulls both fields and clears target first, so
 * a second unbind throws.
 */
package com.rendalia.screenrecorder.ui;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rendalia.screenrecorder.R;

public class PrivacyWebViewActivity_ViewBinding implements Unbinder {
    private PrivacyWebViewActivity target;

    public PrivacyWebViewActivity_ViewBinding(PrivacyWebViewActivity target, View source) {
        this.target = target;

        target.pb_loading = Utils.findRequiredViewAsType(source, R.id.pb_loading, "field 'pb_loading'", ProgressBar.class);
        target.wv_common = Utils.findRequiredViewAsType(source, R.id.wv_common, "field 'wv_common'", WebView.class);
    }

    @Override
    public void unbind() {
        PrivacyWebViewActivity target = this.target;
        // A null target means unbind already ran.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.pb_loading = null;
        target.wv_common = null;
    }
}
