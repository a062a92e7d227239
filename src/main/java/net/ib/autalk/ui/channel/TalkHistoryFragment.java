/*
 * Lists the recordings for one sip id, newest first, from the record content provider through an
 * async query with token 0. Tapping a row raises show_friend_info for its user_id. A long press
 * opens an action mode whose remove action deletes the audio file and its row, then re-queries.
 * playTask and playingPosition hold the playback state that HistoryCursorAdapter and TalkPlayTask
 * read and change.
 */
package net.ib.autalk.ui.channel;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

import net.ib.autalk.R;
import net.ib.autalk.fragment.StickyListFragment;
import net.ib.autalk.fragment.StickyViewCallback;
import net.ib.autalk.fragmentevent.Event;
import net.ib.autalk.log.Logger;
import net.ib.autalk.provider.contract.RecordContract;
import net.ib.autalk.utils.QueryListener;
import net.ib.autalk.utils.WeakQueryHandler;

public class TalkHistoryFragment extends StickyListFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, QueryListener {
    static final String TAG = TalkHistoryFragment.class.getSimpleName();

    /**
     * The sip id goes into the fragment arguments, so the framework keeps it across recreation;
     * onActivityCreated reads it back.
     */
    public static TalkHistoryFragment newInstance(String sipId) {
        TalkHistoryFragment fragment = new TalkHistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_sip_id", sipId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Only token 0 swaps the cursor in. For any token the refresh spinner stops and the content is
     * shown. The list reads as empty when the result has no cursor or zero rows.
     */
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        boolean hasItems = false;
        Logger.error(TAG, "onQueryComplete token = " + token);
        switch (token) {
            case 0: {
                if (cursor != null) {
                    this.cursor = cursor;
                    adapter.changeCursor(this.cursor);
                    if (this.cursor.getCount() > 0) {
                        hasItems = true;
                    }
                }
                break;
            }
        }
        stopRefreshing();
        setContentShown(true);
        setContentEmpty(!hasItems);
    }

    /**
     * Content is hidden before the query is started, so the loading state shows until
     * onQueryComplete.
     */
    @Override
    public void refresh() {
        Logger.error(TAG, "onRefresh");
        stickyList.post(new Runnable() {
            @Override
            public void run() {
                setContentShown(false);
                reloadCursor();
            }
        });
    }

    public Uri getContentUri() {
        return RecordContract.CONTENT_URI;
    }

    /**
     * Any pending token 0 query is cancelled, so only the latest result is delivered.
     */
    protected void reloadCursor() {
        Logger.error(TAG, "startAsyncQuery");
        queryHandler.cancelOperation(0);
        String[] selectionArgs = new String[]{sipId};
        queryHandler.startQuery(0, null, getContentUri(), null, "purpose_id=?", selectionArgs, "date desc");
    }

    TalkPlayTask playTask;
    HistoryCursorAdapter adapter;
    /**
     * This is a list position, not a record id, so it refers to a row of the current cursor order;
     * -1 means none is playing.
     */
    int playingPosition = -1;

    /**
     * The adapter is set before the query handler exists, and refresh posts the query, so it runs
     * after setup ends.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        sipId = getArguments().getString("extra_sip_id");
        adapter = new HistoryCursorAdapter(TalkHistoryFragment.this, getActivity(), cursor, true);
        stickyList.setAdapter(adapter);
        stickyList.setOnItemClickListener(this);
        stickyList.setOnItemLongClickListener(this);
        queryHandler = new WeakQueryHandler(getContext(), this);
        refresh();
    }

    /**
     * Playback is stopped before the fragment goes, so a finished screen plays no sound.
     */
    @Override
    public void onDestroy() {
        if (playTask != null) {
            playTask.stopPlayback();
            if (playTask.getStatus() != AsyncTask.Status.FINISHED) {
                playTask.cancel(false);
            }
            playTask = null;
        }
        // The last query's cursor goes with the screen.
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }

    protected Cursor cursor;

    private String sipId;

    private WeakQueryHandler queryHandler;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A missing or closed cursor, or an out-of-range position, ignores the click.
        if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
            try {
                String userId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
                // Rows with an empty user_id open nothing. A missing column throws, and the
                // exception is printed and dropped.
                if (!TextUtils.isEmpty(userId)) {
                    {
                        getCallbacks().onFragmentEvent(Event.show_friend_info, userId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is boxed into the view tag, and onActionItemClicked unboxes it to find the
        // row.
        view.setTag(new Integer(position));
        view.setSelected(true);
        contextCallback.bindView(view);
        // actionMode holds the open action mode and is cleared in onDestroyActionMode.
        actionMode = ((android.support.v7.app.AppCompatActivity) getActivity()).startSupportActionMode(contextCallback);
        return true;
    }

    private StickyViewCallback contextCallback = new StickyViewCallback() {
        View selectedView;

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            selectedView.setSelected(false);
        }

        @Override
        public void bindView(View view) {
            selectedView = view;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Only the menu is inflated; the selected row is looked up later, when an item is
            // clicked.
            mode.getMenuInflater().inflate(R.menu.history_context_menu, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // The audio file is deleted if it exists, then the row with the same _id, then the
                // list is re-queried. Any failure is printed, and the fall-through still closes
                // the mode.
                case R.id.ic_remove: {
                    try {
                        if (selectedView != null) {
                            int position = (int) selectedView.getTag();
                            if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
                                String filePath = cursor.getString(cursor.getColumnIndexOrThrow("path"));
                                File f = new File(filePath);
                                if (f.exists()) {
                                    f.delete();
                                }
                                String key = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                                long count = getContext().getContentResolver().delete(RecordContract.CONTENT_URI, "_id=?", new String[]{key});
                                reloadCursor();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // falls through to close the action mode
                case R.id.ic_cancel: {
                    mode.finish();
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    };

}
