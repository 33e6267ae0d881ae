/*
 * Builds a two-button confirmation dialog from a builder that holds string resource ids and a
 * listener. The private constructor reads the ids once, when it fills the layout. The click and
 * dismiss handlers read builder.listener each time they fire, so a listener set on the builder
 * after build() still gets the calls.
 */
package com.rendalia.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.rendalia.base.base.R;

/**
 * A message with a cancel and a confirm button. A button tells the listener and closes the
 * dialog; onDismiss follows every close, by a button or not.
 */
public class ConfirmDialog extends Dialog {

    private ConfirmDialog(final ConfirmDialogBuilder builder) {
        super(builder.context, R.style.MDialogTheme);
        setContentView(R.layout.dialog_confirm);
        ((TextView) findViewById(R.id.confirm_message)).setText(builder.messageId);
        TextView negative = findViewById(R.id.confirm_negative);
        TextView positive = findViewById(R.id.confirm_positive);
        negative.setText(builder.negativeId);
        positive.setText(builder.positiveId);
        // The listener hears onCancel first; dismiss() then fires the dismiss listener, so a
        // cancel tap gives onCancel followed by onDismiss.
        negative.setOnClickListener(v -> {
            if (builder.listener != null) {
                builder.listener.onCancel();
            }
            dismiss();
        });
        // The same order holds here, so a button close gives two calls (onConfirm, then
        // onDismiss), while Back gives onDismiss alone.
        positive.setOnClickListener(v -> {
            if (builder.listener != null) {
                builder.listener.onConfirm();
            }
            dismiss();
        });
        // This is set on the dialog itself, so it fires however the dialog closes, including the
        // dismiss() calls from both buttons above.
        setOnDismissListener(dialog -> {
            if (builder.listener != null) {
                builder.listener.onDismiss();
            }
        });
    }

    /**
     * Any of the three callbacks may be left empty; a null listener is skipped at each call site.
     */
    public interface ConfirmDialogListener {
        void onConfirm();

        void onCancel();

        void onDismiss();
    }

    public static class ConfirmDialogBuilder {
        private final Context context;
        private int messageId;
        private int negativeId;
        private int positiveId;
        private ConfirmDialogListener listener;

        public ConfirmDialogBuilder(Context context) {
            this.context = context;
        }

        public ConfirmDialogBuilder setMessage(int messageId) {
            this.messageId = messageId;
            return this;
        }

        public ConfirmDialogBuilder setNegativeText(int negativeId) {
            this.negativeId = negativeId;
            return this;
        }

        public ConfirmDialogBuilder setPositiveText(int positiveId) {
            this.positiveId = positiveId;
            return this;
        }

        public ConfirmDialogBuilder setListener(ConfirmDialogListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Each call makes a new dialog, and all of them keep a reference to this builder, so a
         * later setListener affects every one of them.
         */
        public ConfirmDialog build() {
            return new ConfirmDialog(this);
        }
    }
}
