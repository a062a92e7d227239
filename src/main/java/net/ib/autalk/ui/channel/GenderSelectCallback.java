/*
 * Records the gender picked in the single-choice dialog opened by onClick. It writes the code to
 * owner.profile.gender, where saveProfile reads it, and updates the label.
 */
package net.ib.autalk.ui.channel;

import android.view.View;

import net.ib.autalk.R;

class GenderSelectCallback implements com.afollestad.materialdialogs.MaterialDialog.ListCallbackSingleChoice {
    final AccountSettingsFragment owner;

    GenderSelectCallback(final AccountSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int which, CharSequence text) {

        // Index 0 maps to M and 1 to F, matching the preselection in onClick; any other index
        // changes nothing.
        switch (which) {
            case 0:
                owner.profile.gender = "M";
                owner.genderText.setText(R.string.man);
                break;
            case 1:
                owner.profile.gender = "F";
                owner.genderText.setText(R.string.woman);
                break;
        }
        return true;
    }
}
