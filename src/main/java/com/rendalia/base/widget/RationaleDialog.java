package com.rendalia.base.widget;

import android.content.Context;

/**
 * The explanation shown after the system dialog was denied: a permission dialog without a
 * picture, with deny and allow buttons.
 */
public class RationaleDialog extends PermissionDialog {

    private RationaleDialog(Builder builder) {
        super(builder);
    }

    public interface DialogListener extends PermissionDialog.DialogListener {
    }

    public static class Builder extends PermissionDialog.Builder<RationaleDialog> {
        public Builder(Context context) {
            super(context);
        }

        @Override
        public RationaleDialog build() {
            return new RationaleDialog(this);
        }
    }
}
