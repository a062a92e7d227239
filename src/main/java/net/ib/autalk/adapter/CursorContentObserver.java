package net.ib.autalk.adapter;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Hands the cursor's content change notifications to the adapter's onCursorChanged hook, on the
 * thread that created the adapter.
 */
class CursorContentObserver extends ContentObserver {
    final CursorRecyclerAdapter adapter;

    CursorContentObserver(CursorRecyclerAdapter adapter) {
        super(new Handler());
        this.adapter = adapter;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public void onChange(boolean selfChange) {
        adapter.onCursorChanged();
    }
}
