/*
 * CursorAdapter that passes data-set notifications and content changes to an optional
 * CursorChangeListener after its own handling.
 */
package net.ib.autalk.fragment;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

public class CursorListAdapter extends CursorAdapter {
    private static final String TAG = CursorListAdapter.class.getSimpleName();

    protected Context context = null;
    protected LayoutInflater inflater;
    private CursorChangeListener changeListener;

    public CursorListAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        // The inflater is created once, from the construction context, for subclasses' views.
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    @Override
    public void notifyDataSetChanged() {
        // The base class notifies its observers first, so the listener sees the adapter in its
        // updated state.
        super.notifyDataSetChanged();
        if(changeListener != null) changeListener.onCursorDataChanged(this);
    }

    @Override
    protected void onContentChanged() {
        // Changes on a missing or closed cursor are ignored. CursorAdapter's own onContentChanged
        // requeries the cursor when the adapter was made with autoRequery.
        if(getCursor() != null && !getCursor().isClosed()) {
            super.onContentChanged();
            // Called after the base handling, so any requery has already run when the listener
            // fires.
            if(changeListener != null) changeListener.onCursorContentChanged(this);
        }
    }
}
