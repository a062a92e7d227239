/*
 * Sends the photo source chosen in the picker dialog to the owner fragment's camera or
 * file-chooser launcher.
 */
package net.ib.autalk.ui.channel;

import android.view.View;

class PhotoSourceCallback implements com.afollestad.materialdialogs.MaterialDialog.ListCallbackSingleChoice {
    final AccountSettingsFragment owner;

    PhotoSourceCallback(final AccountSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int which, CharSequence text) {

        // 0 starts capturePhoto and 1 starts startFileChooser; other indices do nothing.
        switch (which) {
            case 0:
                owner.capturePhoto();
                break;
            case 1:
                owner.startFileChooser();
                break;
        }
        return true;
    }
}
