/*
 * Tracks the year picker: each date change stores the year in owner.birthYear and ignores month
 * and day.
 */
package net.ib.autalk.ui.channel;

import android.widget.DatePicker;

class YearChangedListener implements DatePicker.OnDateChangedListener {
    final AccountSettingsFragment owner;

    YearChangedListener(final AccountSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Zero-padded to four digits, so 987 becomes "0987".
        owner.birthYear = String.format("%04d", year);
    }
}
