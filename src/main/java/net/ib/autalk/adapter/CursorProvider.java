/*
 * Cursor operations for querying, string conversion, reading and replacing, which
 * CursorRecyclerAdapter implements.
 */
package net.ib.autalk.adapter;

import android.database.Cursor;

interface CursorProvider {

    Cursor runQuery(CharSequence constraint);

    CharSequence convertToString(Cursor cursor);

    Cursor getCursor();

    void changeCursor(Cursor cursor);

}
