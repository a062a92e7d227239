/*
 * AsyncQueryHandler that forwards finished queries to a QueryListener it holds only weakly, so the
 * handler does not keep the listener reachable. If the listener is gone, the cursor is closed
 * instead of being delivered.
 */
package net.ib.autalk.utils;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;

import java.lang.ref.WeakReference;

public class WeakQueryHandler extends AsyncQueryHandler {
    private static final String TAG = WeakQueryHandler.class.getSimpleName();

    private WeakReference<QueryListener> listener;

    public WeakQueryHandler(Context context, QueryListener listener) {
        super(context.getContentResolver());
        setListener(listener);
    }

    public void setListener(QueryListener listener) {
        // Replaces any earlier listener; passing null behaves like a collected listener.
        this.listener = new WeakReference<>(listener);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // Empty when the listener has been collected or was null.
        QueryListener simpleListener = listener.get();
        if (null != simpleListener) {
            simpleListener.onQueryComplete(token, cookie, cursor);
        } else {
            // The cursor is closed here because no listener receives it.
            if (null != cursor) cursor.close();
        }
    }
}
