/*
 * Builds dialogs with AlertDialog.Builder and shows them at once. The three confirm variants all
 * go through the private show and differ only in the button labels they pass and in whether a
 * negative button is added. Each method returns the shown dialog so the caller can dismiss it
 * later.
 */
package com.brineto.gossip.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brineto.gossip.R;

/**
 * Confirm, single-button, list and progress dialogs. A null context shows nothing and returns null.
 */
public class DialogUtils {

    public interface ConfirmCallback {
        void onPositive(DialogInterface dialog);

        void onNegative(DialogInterface dialog);

        /** Label of the positive button. */
        String getPositiveHint();

        /** Label of the negative button; null means no negative button. */
        String getNegativeHint();
    }

    /**
     * Both buttons only dismiss the dialog, and the labels come from string resources; subclasses
     * override the actions they need.
     */
    public static class BaseConfirmCallback implements ConfirmCallback {
        @Override
        public void onPositive(DialogInterface dialog) {
            dialog.dismiss();
        }

        @Override
        public void onNegative(DialogInterface dialog) {
            dialog.dismiss();
        }

        @Override
        public String getPositiveHint() {
            return ResUtil.getString(R.string.sure);
        }

        @Override
        public String getNegativeHint() {
            return ResUtil.getString(R.string.cancel);
        }
    }

    public static AlertDialog showConfirm(Context context, CharSequence title, CharSequence message,
                                          ConfirmCallback callback) {
        // callback must not be null, because its labels are read here before show checks the
        // context. A null negative hint leaves out the negative button.
        return show(context, title, message, callback, callback.getNegativeHint(), callback.getPositiveHint());
    }

    /** A dialog with only the positive button. */
    public static AlertDialog showSingleConfirm(Context context, CharSequence title, CharSequence message,
                                                ConfirmCallback callback) {
        // Passing null as the negative text makes show skip the negative button, even if the
        // callback has a negative hint.
        return show(context, title, message, callback, null, callback.getPositiveHint());
    }

    /** A confirm dialog with the given button labels. */
    public static AlertDialog showDIYConfirm(Context context, CharSequence title, CharSequence message,
                                             ConfirmCallback callback, String negativeText, String positiveText) {
        return show(context, title, message, callback, negativeText, positiveText);
    }

    public static AlertDialog showItemsDialog(Context context, CharSequence title, String[] items,
                                              DialogInterface.OnClickListener listener) {
        if (context == null) return null;
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setItems(items, listener);
        // A null title leaves the list dialog without a title.
        if (title != null) builder.setTitle(title);
        return builder.show();
    }

    /** An indeterminate progress dialog that the user cannot cancel. */
    public static ProgressDialog showProgressDialog(Context context, String title, String message) {
        if (context == null) return null;
        // Indeterminate is true and cancelable is false, so Back cannot dismiss it and the caller
        // must dismiss it.
        return ProgressDialog.show(context, title, message, true, false);
    }

    private static AlertDialog show(Context context, CharSequence title, CharSequence message,
                                    final ConfirmCallback callback, String negativeText, String positiveText) {
        if (context == null) return null;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) builder.setTitle(title);
        if (message != null) builder.setMessage(message);
        // The positive button is always set. Both listeners pass the dialog on to the callback,
        // which decides whether to dismiss it.
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onPositive(dialog);
            }
        });
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onNegative(dialog);
                }
            });
        }
        // show creates the dialog and displays it in one call.
        return builder.show();
    }
}
