/*
 * Builds a permission-explanation dialog from resource ids gathered by a generic builder, which
 * subclasses extend to return their own dialog type. An icon or deny-text id of 0 hides that view
 * instead of filling it. As in ConfirmDialog, the handlers read builder.listener when they fire,
 * not when the dialog is built.
 */
package com.rendalia.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendalia.base.base.R;

/**
 * Explains a permission before or after the system asks for it: an optional header picture, a
 * title, a text, and an allow button with an optional deny button. A button tells the listener
 * and closes the dialog; closing it any other way (Back) calls onDismiss.
 */
public class PermissionDialog extends Dialog {

    /**
     * Package-private, so only builders in this package create it; RationaleDialog passes its own
     * builder through here.
     */
    PermissionDialog(final Builder<?> builder) {
        super(builder.context, R.style.MDialogTheme);
        setContentView(R.layout.dialog_permission);
        ImageView icon = findViewById(R.id.permission_icon);
        // 0 is the builder's default, so a dialog built without icon() shows no header picture at
        // all.
        if (builder.iconId != 0) {
            icon.setImageResource(builder.iconId);
        } else {
            icon.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.dialog_title)).setText(builder.titleId);
        ((TextView) findViewById(R.id.dialog_content)).setText(builder.contentId);
        TextView negative = findViewById(R.id.dialog_btn_deny);
        TextView positive = findViewById(R.id.dialog_btn_allow);
        positive.setText(builder.positiveId);
        if (builder.negativeId != 0) {
            negative.setText(builder.negativeId);
        } else {
            negative.setVisibility(View.GONE);
        }
        // dismiss() runs before the callback, and dismiss() does not fire the cancel listener
        // below, so a button press gives exactly one listener call.
        negative.setOnClickListener(v -> {
            dismiss();
            if (builder.listener != null) {
                builder.listener.onCancel();
            }
        });
        positive.setOnClickListener(v -> {
            dismiss();
            if (builder.listener != null) {
                builder.listener.onConfirm();
            }
        });
        // Registered as a cancel listener, so onDismiss comes from Back, or from anything else
        // that cancels the dialog, but never from the dismiss() calls in the buttons.
        setOnCancelListener(dialog -> {
            if (builder.listener != null) {
                builder.listener.onDismiss();
            }
        });
    }

    public interface DialogListener {
        void onConfirm();

        void onCancel();

        void onDismiss();
    }

    /**
     * D is the type build() returns; each setter returns Builder<D>, so a chain of calls keeps
     * that type up to build().
     */
    public static class Builder<D extends PermissionDialog> {
        final Context context;
        private int iconId;
        private int titleId;
        private int contentId;
        private int positiveId;
        private int negativeId;
        private DialogListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder<D> icon(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder<D> title(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder<D> content(int contentId) {
            this.contentId = contentId;
            return this;
        }

        public Builder<D> positiveButton(int positiveId) {
            this.positiveId = positiveId;
            return this;
        }

        public Builder<D> negativeButton(int negativeId) {
            this.negativeId = negativeId;
            return this;
        }

        public Builder<D> listener(DialogListener listener) {
            this.listener = listener;
            return this;
        }

        @SuppressWarnings("unchecked")
        public D build() {
            // The unchecked cast holds only when D is PermissionDialog itself;
            // RationaleDialog.Builder overrides build() to construct a RationaleDialog instead.
            return (D) new PermissionDialog(this);
        }
    }
}
