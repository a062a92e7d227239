/*
 * Lists the channel rows from the channel content provider in a RecyclerView with sticky section
 * headers. Rows are grouped either by subtype under two fixed titles or by first letter.
 * reloadCursor starts an async query with token 0, and onQueryComplete takes the resulting cursor,
 * rebuilds the header decoration and hands the cursor to the adapter. loadData syncs channels
 * through SyncManager and re-queries only on success. A long press opens a contextual action mode
 * whose remove action posts an EXIT request and, on success, deletes the local row and re-queries.
 * onActivityCreated must run before any query, because it creates the query handler and the
 * adapter.
 */
package net.ib.autalk.ui.channel;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ib.autalk.R;
import net.ib.autalk.adapter.StickyHeaderAdapter;
import net.ib.autalk.api.GsonRequest;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.fragment.RecyclerListFragment;
import net.ib.autalk.fragment.RecyclerViewCallback;
import net.ib.autalk.fragmentevent.Event;
import net.ib.autalk.log.Logger;
import net.ib.autalk.model.ActionResponse;
import net.ib.autalk.model2.ChannelItem;
import net.ib.autalk.provider.contract.ChannelContract;
import net.ib.autalk.ui.TalkActivity;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.PrefUtils;
import net.ib.autalk.utils.QueryListener;
import net.ib.autalk.utils.SyncCallback;
import net.ib.autalk.utils.SyncManager;
import net.ib.autalk.utils.WeakQueryHandler;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ChannelListFragment extends RecyclerListFragment
        implements View.OnClickListener, View.OnLongClickListener, QueryListener {
    static final String TAG = ChannelListFragment.class.getSimpleName();

    public static ChannelListFragment newInstance() {
        return new ChannelListFragment();
    }

    protected WeakQueryHandler queryHandler;
    protected Cursor cursor;
    ChannelListAdapter channelAdapter;
    String talkingId;

    /**
     * Only a token 0 result with a non-null cursor is handled. Any open action mode is finished
     * because its selected view and tag belong to the old rows. The old header decoration is
     * removed before a new one is added, so headers never stack. Any exception is printed and
     * swallowed, leaving the screen as it was.
     */
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        try {
            if (token == 0 && cursor != null) {
                this.cursor = cursor;
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }
                if (headerDecoration != null) {
                    recyclerView.removeItemDecoration(headerDecoration);
                }
                List<String> titles = new ArrayList<>();
                // In subtype mode only the two title strings are passed, and the mapping of rows
                // to headers is left to StickyHeaderAdapter.
                if (sortBySubtype) {
                    titles.add(getString(R.string.invited_channel));
                    titles.add(getString(R.string.joined_channel));
                    headerDecoration = new com.eowise.recyclerview.stickyheaders.StickyHeadersBuilder()
                            .setAdapter(channelAdapter)
                            .setRecyclerView(recyclerView)
                            .setStickyHeadersAdapter(new StickyHeaderAdapter(this.cursor, titles), false)
                            .build();
                } else {
                    // one header per distinct first letter; every row maps to its header index
                    List<Long> ids = new ArrayList<>();
                    // Example: first_letter values A, A, B, C, C give titles [A, B, C] and ids [0,
                    // 0, 1, 2, 2]. Rows must arrive sorted by first_letter, as getSortOrder asks,
                    // or a letter seen again later opens a second header. A null first_letter
                    // throws at the equals call, and the outer catch drops the whole update.
                    final int count = this.cursor.getCount();
                    if (this.cursor.moveToFirst() && count > 0) {
                        String startLetter = "";
                        int index0 = 0;
                        for (int i = 0; i < count; i++) {
                            if (this.cursor.moveToPosition(i)) {
                                String letter = this.cursor.getString(cursor.getColumnIndex("first_letter"));
                                if (!letter.equals(startLetter)) {
                                    startLetter = letter;
                                    titles.add(letter);
                                    // index0 counts the headers opened so far, so index0 - 1 is
                                    // the header of the current letter.
                                    ids.add(new Long(index0));
                                    Logger.error(TAG, "index0 = " + index0);
                                    ++index0;
                                } else {
                                    ids.add(new Long(index0 - 1));
                                    Logger.error(TAG, "index1 = " + (index0 - 1));
                                }
                            }
                        }
                    }
                    headerDecoration = new com.eowise.recyclerview.stickyheaders.StickyHeadersBuilder()
                            .setAdapter(channelAdapter)
                            .setRecyclerView(recyclerView)
                            .setStickyHeadersAdapter(new StickyHeaderAdapter(this.cursor, titles, ids), false)
                            .build();
                }
                recyclerView.addItemDecoration(headerDecoration);
                // The second argument is false only for the first result after toggleSortOrder,
                // because sortChanged is cleared just below.
                channelAdapter.replaceCursor(this.cursor, !sortChanged);
                setContentEmpty(channelAdapter.getItemCount() == 0);
                setContentShown(true);
                sortChanged = false;

                Logger.error("onQueryComplete = " + token + " count = " + channelAdapter.getItemCount() + " mCursor.getColumnCount() = " + this.cursor.getColumnCount() + " count = " + this.cursor.getCount());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(String sipId) {
        // talkingId is read while rows rebind. The rebind is posted to the UI thread.
        talkingId = sipId;
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                channelAdapter.notifyItemRangeChanged(0, channelAdapter.getItemCount());
            }
        });
    }

    /**
     * The rebind happens only when a talkingId was set, so repeated calls without a new message
     * cost nothing.
     */
    @Override
    public void onDataLoaded() {
        if (talkingId != null) {
            talkingId = null;
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    channelAdapter.notifyItemRangeChanged(0, channelAdapter.getItemCount());
                }
            });
        }
    }

    /**
     * Nothing happens when the fragment is detached or has no list. A failed sync only logs, and
     * the current rows stay on screen.
     */
    @Override
    public void loadData() {
        Logger.error(TAG, "onRefresh");
        if (isAdded() && recyclerView != null) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    SyncManager.getInstance().syncChannels(getContext(), new SyncCallback() {
                        @Override
                        public void onResult(boolean result, String message) {
                            if (result) {
                                reloadCursor();
                            }
                            Logger.error("syncChannel success = ", result, " [", message, "]");
                        }
                    });
                }
            });
        }
    }

    /**
     * An open action mode is finished and false is returned; otherwise the method always returns
     * true.
     */
    @Override
    public boolean hasMore() {
        if (actionMode != null) {
            actionMode.finish();
            return false;
        }
        return true;
    }

    public Uri getContentUri() {
        return ChannelContract.CONTENT_URI;
    }

    /**
     * The string must match the mode used by reloadCursor and onQueryComplete, since letter
     * grouping relies on rows ordered by first_letter.
     */
    public String getSortOrder() {
        return sortBySubtype ? "subtype ASC" : "first_letter ASC";
    }

    /**
     * Any pending token 0 query is cancelled first, so only the latest request reaches
     * onQueryComplete. Letter mode keeps only rows with type 1 and subtype 1. Subtype mode takes
     * every type 1 row, because those rows are split into subtype sections. queryHandler is
     * created in onActivityCreated, so a call before that throws.
     */
    protected void reloadCursor() {
        queryHandler.cancelOperation(0);
        if (!sortBySubtype) {
            queryHandler.startQuery(0,
                    null,
                    getContentUri(),
                    null,
                    "type=? AND subtype=?",
                    new String[]{String.valueOf(1), String.valueOf(1)},
                    getSortOrder());
        } else {
            queryHandler.startQuery(0,
                    null,
                    getContentUri(),
                    null,
                    "type=?",
                    new String[]{String.valueOf(1)},
                    getSortOrder());
        }
    }

    /**
     * The default is true, so the list first opens grouped by subtype.
     */
    private boolean sortBySubtype = true;

    /**
     * sortChanged marks the next query result so it is passed to replaceCursor differently.
     */
    public void toggleSortOrder() {
        sortBySubtype = !sortBySubtype;
        sortChanged = true;
        reloadCursor();
    }

    public boolean isSortedBySubtype() {
        return sortBySubtype;
    }

    /**
     * The handler and adapter are created before reloadCursor, because the query callback uses
     * both. On first creation cursor is still null, so the list stays empty until the query
     * completes.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        queryHandler = new WeakQueryHandler(getContext(), this);
        channelAdapter = new ChannelListAdapter(this, cursor);
        recyclerView.setAdapter(channelAdapter);
        // The adapter acts as the visibility provider, so it decides which rows draw a divider.
        recyclerView.addItemDecoration(new com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration.Builder(getContext()).visibilityProvider(channelAdapter).build());
        setRefreshing(false);
        reloadCursor();
    }

    /**
     * Clicks are ignored while an action mode is open. A row with subType 0 raises
     * show_channel_info with its id. Any other row opens TalkActivity, with the channel's id,
     * subject, thumb, last talk time and online count as extras.
     */
    @Override
    public void onClick(View v) {
        if (actionMode == null && cursor != null) {
            int index = recyclerView.getChildAdapterPosition(v);
            if (cursor != null && cursor.moveToPosition(index)) {
                ChannelItem item = ChannelItem.fromCursor(cursor);
                if (item.subType == 0) {
                    getCallbacks().onFragmentEvent(Event.show_channel_info, item.id);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("extra_sip_id", item.id);
                    bundle.putString("extra_title", item.subject);
                    bundle.putString("extra_thumb_url", item.thumb);
                    bundle.putLong("extra_date", item.lastTalkTime);
                    bundle.putLong("extra_count", item.onlineUserCount);
                    TalkActivity.start(getContext(), bundle);
                }
            }
        }
    }

    /**
     * The method returns false while a mode is open, so that long press is not consumed. The row's
     * ChannelItem is stored in the view tag, with viewType overwritten by the adapter position,
     * for contextCallback to read. It returns true even when the cursor cannot move, and then no
     * mode starts.
     */
    @Override
    public boolean onLongClick(View v) {
        if (actionMode != null) {
            return false;
        }
        int index = recyclerView.getChildAdapterPosition(v);
        if (cursor != null && cursor.moveToPosition(index)) {
            ChannelItem item = ChannelItem.fromCursor(cursor);
            item.viewType = index;
            v.setTag(item);
            v.setSelected(true);
            contextCallback.bindView(v);
            actionMode = ((android.support.v7.app.AppCompatActivity) getActivity()).startSupportActionMode(contextCallback);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // A query still running is dropped, and the last one's cursor goes with the screen.
        if (queryHandler != null) {
            queryHandler.cancelOperation(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }

    private boolean sortChanged = false;

    /**
     * bindView must be called before startSupportActionMode, because onCreateActionMode and
     * onDestroyActionMode use selectedView.
     */
    private RecyclerViewCallback contextCallback = new RecyclerViewCallback() {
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
            mode.getMenuInflater().inflate(R.menu.neighborhood_context_menu, menu);
            ChannelItem item = (ChannelItem) selectedView.getTag();
            // For owned channels the remove item is retitled with action_remove.
            if (item.isOwner) {
                menu.findItem(R.id.ic_remove).setTitle(R.string.action_remove);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.ic_remove: {
                    if (selectedView != null) {
                        final ChannelItem channelItem = (ChannelItem) selectedView.getTag();
                        showProgress(getString(R.string.loading));
                        // The request is asynchronous, and the fall-through finishes the action
                        // mode at once while the progress stays up. On success the local row whose
                        // cid equals the channel id is deleted and the list re-queried. On failure
                        // the server's error message is toasted. Either way the progress is
                        // hidden.
                        requestChannelStatus(channelItem.id, "EXIT", new Response.Listener<ActionResponse>() {
                            @Override
                            public void onResponse(ActionResponse response) {
                                if (response.isSuccess()) {
                                    int count = getContext().getContentResolver().delete(getContentUri(), "cid=?", new String[]{channelItem.id});
                                    reloadCursor();
                                    Logger.error(TAG, "delete count = " + count);
                                } else {
                                    AppUtils.showToast(getContext(), response.getErrorMessage());
                                }
                                hideProgress();
                            }
                        });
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

    /**
     * The request is a form POST carrying the stored pref_id, pref_pw and pref_auth_key values
     * with the channel id and type. The body is parsed into ActionResponse for the caller's
     * listener. Network errors are logged and toasted here, and the progress is hidden.
     */
    void requestChannelStatus(String channelId, String joinType, Response.Listener<ActionResponse> listener) {
        final String QUERY_URL = String.format("%s/chStatus.php", "https://autalk.example/API");
        Map<String, String> params = new HashMap<>();
        params.put("ID", PrefUtils.getString(getContext(), "pref_id"));
        params.put("PW", PrefUtils.getString(getContext(), "pref_pw"));
        params.put("Auth", PrefUtils.getString(getContext(), "pref_auth_key"));
        params.put("CH_ID", channelId);
        params.put("Type", joinType);
        GsonRequest request = new GsonRequest<>(Request.Method.POST, QUERY_URL, ActionResponse.class, null, listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logException(error);
                        AppUtils.showExceptionToast(getContext(), error);
                        hideProgress();
                    }
                });
        request.setParams(params);
        VolleyManager.addToRequestQueue(getContext(), request);
    }
}
