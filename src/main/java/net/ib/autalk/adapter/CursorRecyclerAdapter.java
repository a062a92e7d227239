package net.ib.autalk.adapter;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

/**
 * Binds a Cursor to a RecyclerView, one row per position, with item ids taken from the "_id"
 * column. setupCursor registers content and data-set observers on the first cursor, and swapCursor
 * moves them to each new one. The dataValid flag, also set by CursorDataObserver, gates the item
 * count, binding and item ids.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements Filterable, CursorProvider{

    private Cursor cursor;

    /**
     * Package-private so CursorDataObserver can set it; while it is false, getItemCount reports 0
     * and onBindViewHolder throws.
     */
    boolean dataValid;

    private int idColumn;

    private CursorContentObserver contentObserver;

    private DataSetObserver dataSetObserver;

    private CursorFilter filter;

    private FilterQueryProvider filterQueryProvider;

    public CursorRecyclerAdapter(Cursor cursor) {
        setupCursor(cursor);
    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        if (filterQueryProvider != null) {
            return filterQueryProvider.runQuery(constraint);
        }

        return cursor;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor == null ? "" : cursor.toString();
    }

    public void replaceCursor(Cursor cursor, boolean notify) {
        // swapCursor returns null when given the current cursor, so this never closes the cursor
        // still in use.
        Cursor oldCursor = swapCursor(cursor, notify);
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // The cursor is moved to the row before the abstract overload runs, so that overload reads
        // the bound row directly.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        onBindViewHolder(holder, cursor, position);
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor, int position);

    @Override
    public long getItemId(int position) {
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        }
        return 0;
    }

    @Override
    public Cursor getCursor() {
        return cursor;
    }


    public Cursor swapCursor(Cursor cursor, boolean notify) {
        if (cursor == this.cursor) {
            return null;
        }
        Cursor oldCursor = this.cursor;
        // The count is taken before the switch, because afterwards getItemCount reads the new
        // cursor; it is 0 if the old data was invalid.
        int oldCount = getItemCount();
        if (oldCursor != null) {
            if (contentObserver != null) oldCursor.unregisterContentObserver(contentObserver);
            if (dataSetObserver != null) oldCursor.unregisterDataSetObserver(dataSetObserver);
        }
        this.cursor = cursor;
        if (cursor != null) {
            if (contentObserver != null)
                cursor.registerContentObserver(contentObserver);

            if (dataSetObserver != null)
                cursor.registerDataSetObserver(dataSetObserver);

            // The new cursor must have an "_id" column, or getColumnIndexOrThrow throws
            // IllegalArgumentException.
            idColumn = cursor.getColumnIndexOrThrow("_id");
            // Example: 10 old rows and 10 new rows with notify give notifyItemRangeChanged(0, 10);
            // 12 new rows, or notify false, give notifyDataSetChanged.
            dataValid = true;
            // Rows can only be told as changed while their count stays; otherwise all are redrawn.
            if(notify && oldCount == cursor.getCount()) notifyItemRangeChanged(0, this.cursor.getCount());
            else notifyDataSetChanged();    // notify the observers about the new cursor

        } else {
            idColumn = -1;
            dataValid = false;
            // With notify, every old row is reported removed; for example, oldCount 8 gives
            // notifyItemRangeRemoved(0, 8).
            if(notify) notifyItemRangeRemoved(0, oldCount);
            else notifyDataSetChanged();
        }
        // The old cursor is handed back still open, and closing it is the caller's job.
        return oldCursor;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        Cursor oldCursor = swapCursor(cursor, true);
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    void setupCursor(Cursor cursor) {
        boolean cursorPresent = cursor != null;
        this.cursor = cursor;
        dataValid = cursorPresent;
        idColumn = cursorPresent ? cursor.getColumnIndexOrThrow("_id") : -1;
        // Observers are created even when the cursor is null, so a later swapCursor can register
        // them on a new cursor.
        contentObserver = new CursorContentObserver(this);
        dataSetObserver = new CursorDataObserver(this);
        if (cursorPresent) {
            if (contentObserver != null) cursor.registerContentObserver(contentObserver);
            if (dataSetObserver != null) cursor.registerDataSetObserver(dataSetObserver);
        }
    }

    protected void onCursorChanged() {

    }

    @Override
    public Filter getFilter() {
        // The filter is created once, on first request, and then reused.
        if (null == filter) {
            filter = new CursorFilter(this);
        }
        return filter;
    }
}
