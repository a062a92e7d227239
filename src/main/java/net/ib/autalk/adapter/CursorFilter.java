package net.ib.autalk.adapter;

import android.database.Cursor;
import android.widget.Filter;

/**
 * Filters through a CursorProvider: the query runs off the main thread, and the resulting cursor
 * replaces the provider's current one when it is a different cursor.
 */
class CursorFilter extends Filter {
    final CursorProvider provider;

    CursorFilter(CursorProvider provider) {
        this.provider = provider;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return provider.convertToString((Cursor) resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = provider.runQuery(constraint);
        FilterResults results = new FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = provider.getCursor();
        if (results.values != null && results.values != oldCursor) {
            provider.changeCursor((Cursor) results.values);
        }
    }
}
