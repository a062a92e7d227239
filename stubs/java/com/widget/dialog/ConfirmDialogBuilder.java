package com.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the confirm-dialog library, which no registry serves: a confirm dialog over
 * android.app.AlertDialog that calls the callback when the positive button is pressed.
 */
public class ConfirmDialogBuilder {
    private final AlertDialog.Builder builder;
    private DialogCallback callback;

    public ConfirmDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public ConfirmDialogBuilder title(int titleRes) {
        builder.setTitle(titleRes);
        return this;
    }

    public ConfirmDialogBuilder content(int contentRes) {
        builder.setMessage(contentRes);
        return this;
    }

    public ConfirmDialogBuilder callback(DialogCallback callback) {
        this.callback = callback;
        return this;
    }

    public ConfirmDialogBuilder positiveText(int textRes) {
        builder.setPositiveButton(textRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (callback != null) {
                    callback.onPositive(new DialogView());
                }
            }
        });
        return this;
    }

    public ConfirmDialogBuilder negativeText(int textRes) {
        builder.setNegativeButton(textRes, null);
        return this;
    }

    public ConfirmDialogBuilder show() {
        builder.show();
        return this;
    }
}
