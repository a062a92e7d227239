package net.ib.autalk.adapter;

import android.database.DataSetObserver;

/**
 * Keeps the adapter's dataValid flag in step with the cursor's changed and invalidated callbacks.
 */
class CursorDataObserver extends DataSetObserver{
    final CursorRecyclerAdapter adapter;

    CursorDataObserver(CursorRecyclerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onChanged() {
        adapter.dataValid = true;
        adapter.d();
    }

    @Override
    public void onInvalidated() {
        adapter.dataValid = false;
        adapter.b(0, adapter.a());
    }
}
