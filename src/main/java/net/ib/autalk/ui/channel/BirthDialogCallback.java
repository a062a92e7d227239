/*
 * Applies the year chosen in the birth dialog. On the positive button the current birthYear is
 * shown in birth_text and stored in owner.profile.birth; cancelling changes nothing.
 */
package net.ib.autalk.ui.channel;

import android.text.TextUtils;
import android.widget.TextView;

import net.ib.autalk.R;

class BirthDialogCallback extends com.afollestad.materialdialogs.MaterialDialog.ButtonCallback {
    final AccountSettingsFragment owner;

    BirthDialogCallback(final AccountSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
        // An empty year is skipped, leaving both the label and the profile untouched.
        if (!TextUtils.isEmpty(owner.birthYear)) {
            ((TextView) owner.getView().findViewById(R.id.birth_text)).setText(owner.birthYear);
            owner.profile.birth = owner.birthYear;
        }
    }

    @Override
    public void onNegative(com.afollestad.materialdialogs.MaterialDialog dialog) {

    }
}
