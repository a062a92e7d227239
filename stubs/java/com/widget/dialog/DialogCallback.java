package com.widget.dialog;

/**
 * Stand-in for the confirm-dialog library's callback, which no registry serves: called when the
 * positive button is pressed.
 */
public interface DialogCallback {
    void onPositive(DialogView view);
}
