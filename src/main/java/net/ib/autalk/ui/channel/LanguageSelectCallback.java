/*
 * Checks and applies the language picks from the multi-choice dialog. One to three picks rebuild
 * owner.languagesJson and the language label. Any other count shows an error and reopens the
 * dialog by clicking the originating view again.
 */
package net.ib.autalk.ui.channel;

import android.view.View;

import java.util.Locale;

import net.ib.autalk.R;
import net.ib.autalk.utils.AppUtils;

class LanguageSelectCallback implements com.afollestad.materialdialogs.MaterialDialog.ListCallbackMultiChoice {
    final AccountSettingsFragment owner;
    final View view;
    final String[] languageCodes;

    LanguageSelectCallback(
            final AccountSettingsFragment owner,
            final View view,
            final String[] languageCodes) {

        this.owner = owner;
        this.view = view;
        this.languageCodes = languageCodes;
    }

    @Override
    public boolean onSelection(
            com.afollestad.materialdialogs.MaterialDialog dialog, Integer[] indices, CharSequence[] strings) {

        // Zero picks, or more than three, are rejected and nothing is stored. performClick on the
        // lang view rebuilds the dialog from profile.languages.
        if (indices.length > 3 || indices.length < 1) {
            AppUtils.showToast(owner.getAppContext(), R.string.error_language);
            this.view.performClick();
        } else {
            boolean isFirst = true;
            String commaString = "";
            owner.languagesJson = "[";
            // Indices point into languageCodes, the same array the dialog items were built from.
            // For example, indices [0, 2] over en, ko, ja give ["en", "ja"].
            for (int index : indices) {
                String language = languageCodes[index];
                Locale locale = new Locale(language);

                if (!isFirst) {
                    commaString += ", ";
                    owner.languagesJson += ", ";
                }

                owner.languagesJson += "\"" + language + "\"";
                commaString += locale.getDisplayLanguage();
                isFirst = false;
            }
            owner.languagesJson += "]";

            owner.langText.setText(commaString);
        }
        return true;
    }
}
