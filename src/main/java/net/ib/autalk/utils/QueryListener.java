/*
 * Receives the token, cookie and cursor of a finished asynchronous query, as WeakQueryHandler
 * forwards them.
 */
package net.ib.autalk.utils;

import android.database.Cursor;

public interface QueryListener {
    public void onQueryComplete(int token, Object cookie, Cursor cursor);
}
