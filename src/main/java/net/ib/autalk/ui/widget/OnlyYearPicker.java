package net.ib.autalk.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import net.ib.autalk.log.Logger;

/**
 * DatePicker that shows the year alone: the spinner mode's day and month fields are hidden.
 */
public class OnlyYearPicker extends DatePicker {
    private static final String TAG = OnlyYearPicker.class.getSimpleName();

    public OnlyYearPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        hideField("day");
        hideField("month");
    }

    /**
     * The framework ids are not public, so they are looked up by name; a field that this mode
     * lacks (the calendar mode has neither) is skipped.
     */
    private void hideField(String name) {
        int id = Resources.getSystem().getIdentifier(name, "id", "android");
        View field = id != 0 ? findViewById(id) : null;
        if (field != null) {
            field.setVisibility(View.GONE);
        } else {
            Logger.debug(TAG, "no " + name + " field to hide");
        }
    }
}
