/*
 * Passes a cursor's data-set callbacks to its CursorRecyclerAdapter, setting the adapter's
 * dataValid flag and notifying the RecyclerView.
 */
package net.ib.autalk.adapter;

import android.database.DataSetObserver;

class CursorDataObserver extends DataSetObserver{
    final CursorRecyclerAdapter adapter;

    CursorDataObserver(CursorRecyclerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onChanged() {
        adapter.dataValid = true;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
        // The count is read first, because getItemCount returns 0 once dataValid is false.
        int count = adapter.getItemCount();
        adapter.dataValid = false;
        adapter.notifyItemRangeRemoved(0, count);
    }
}
