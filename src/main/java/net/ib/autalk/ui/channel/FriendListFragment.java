/*
 * Lists the user's friends from the FriendContract provider and handles taps, long-press removal
 * and the server calls behind them. reloadFriends starts an async query under token 0.
 * onQueryComplete stores the result in the shared cursor, rebuilds the sticky header decoration
 * and hands the cursor to FriendAdapter. Two sort modes exist: by subtype, with three fixed
 * section titles and all rows, or by first letter, with subtype 2 rows only and one header per
 * letter. onActivityCreated must run first, since it creates the query handler and adapter that
 * every later reload uses. requestBuddyAction is shared with the adapter's on/off toggle, and it
 * backs the "D" removal sent from the long-press action mode.
 */
package net.ib.autalk.ui.channel;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ib.autalk.R;
import net.ib.autalk.adapter.StickyHeaderAdapter;
import net.ib.autalk.api.GsonRequest;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.Friend;
import net.ib.autalk.model.ResultResponse;
import net.ib.autalk.fragment.RecyclerListFragment;
import net.ib.autalk.fragment.RecyclerViewCallback;
import net.ib.autalk.fragmentevent.Event;
import net.ib.autalk.log.Logger;
import net.ib.autalk.model2.FriendItem;
import net.ib.autalk.provider.contract.FriendContract;
import net.ib.autalk.ui.TalkActivity;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.PrefUtils;
import net.ib.autalk.utils.QueryListener;
import net.ib.autalk.utils.SyncCallback;
import net.ib.autalk.utils.SyncManager;
import net.ib.autalk.utils.WeakQueryHandler;

public class FriendListFragment extends RecyclerListFragment implements View.OnClickListener, View.OnLongClickListener, QueryListener {
    static final String TAG = FriendListFragment.class.getSimpleName();
    protected WeakQueryHandler queryHelper;
    /**
     * Latest query result, shared with FriendAdapter, which reads rows from it while binding.
     */
    protected Cursor cursor;
    FriendAdapter friendAdapter;
    /**
     * Id of the contact last reported by onMessage; FriendAdapter compares it with each row's id.
     */
    String talkingId;
    private boolean sortBySubtype = true;
    private Friend friendModel = new Friend();
    int lastPosition = 0;

    /**
     * True only between toggleSortMode and the next completed query; onQueryComplete passes its
     * negation to replaceCursor and then resets it.
     */
    private boolean sortChanged = false;

    public static FriendListFragment newInstance() {
        return new FriendListFragment();
    }

    /**
     * Posts the stored id, password and auth key prefs with the target user id and an operation
     * code ("ON", "OFF" or "D" in this code) and parses the reply into a ResultResponse. The
     * request is only queued, and the outcome reaches the given listeners.
     */
    final void requestBuddyAction(String id, String operation, com.android.volley.Response.Listener<ResultResponse> listener, com.android.volley.Response.ErrorListener errorListener) {
        String jsonCodeUrl = String.format("%s/buddyRequest.php", "https://messenger.example/API");
        Map<String, String> params = new HashMap<>();
        params.put("ID", PrefUtils.getPref(getContext(), "pref_id"));
        params.put("PW", PrefUtils.getPref(getContext(), "pref_pw"));
        params.put("Auth", PrefUtils.getPref(getContext(), "pref_auth_key"));
        params.put("U_ID", id);
        params.put("Type", operation);
        GsonRequest<ResultResponse> jsonReq = new GsonRequest<>(com.android.volley.Request.Method.POST, jsonCodeUrl,
                ResultResponse.class, null, listener, errorListener);
        jsonReq.setParams(params);
        VolleyManager.addToRequestQueue(getContext(), jsonReq);
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        try {
            // Only token 0 is handled, and a null cursor leaves the current list as it is.
            if (token == 0 && cursor != null) {
                this.cursor = cursor;

                // actionMode is set only while a long-pressed row is selected. It is cleared here
                // because row positions change with the new cursor.
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }
                // The old header decoration is removed before a new one is added, so headers from
                // the previous sort are not drawn twice.
                if(headerDecoration != null) {
                    recyclerView.removeItemDecoration(headerDecoration);
                }
                List<String> list = new ArrayList<String>();
                if (sortBySubtype) {
                    list.add(getString(R.string.new_friends));
                    list.add(getString(R.string.new_request));
                    list.add(getString(R.string.talk_friends));

                    // Subtype mode passes the three fixed section titles and the cursor to
                    // StickyHeaderAdapter.
                    headerDecoration = new com.eowise.recyclerview.stickyheaders.StickyHeadersBuilder().setAdapter(friendAdapter).setRecyclerView(recyclerView).setStickyHeadersAdapter(new StickyHeaderAdapter(this.cursor, list), false).build();
                }
                else {
                    List<Long> firstLetters = new ArrayList<Long>();

                    int count = this.cursor.getCount();

                    String header = "";
                    // An empty cursor skips the loop and leaves both lists empty.
                    if(this.cursor.moveToFirst() && count > 0) {
                        int headerPos = 0;
                        // Builds one title per distinct first letter and, for each row, the index
                        // of its title. Worked case: letters A, A, B give list [A, B] and
                        // firstLetters [0, 0, 1]. Row 0 adds A at index 0, row 1 repeats index 0,
                        // and row 2 adds B at index 1. This relies on the first_letter ASC sort
                        // keeping equal letters adjacent.
                        for (int index = 0; index < count; index++) {
                            if(!this.cursor.moveToPosition(index)) {
                                continue;
                            }
                            int idx = cursor.getColumnIndex("first_letter");
                            String letter = this.cursor.getString(idx);

                            Logger.error(TAG, "header = " + header + " letter = " + letter);
                            // A null first_letter throws here. The outer catch then skips the rest
                            // of the update, including replaceCursor.
                            if(!letter.equals(header)) {
                                list.add(letter);
                                firstLetters.add(new Long(headerPos));
                                header = letter;

                                Logger.error(TAG, "index0 = " + headerPos);
                                headerPos++;
                            }
                            else {
                                firstLetters.add(new Long(headerPos-1));
                                Logger.error(TAG, "index1 = " + (headerPos-1));
                            }

                        }
                        Logger.error(TAG, "firstLetters = " + firstLetters.size() + " count = " + count);
                    }
                    headerDecoration = new com.eowise.recyclerview.stickyheaders.StickyHeadersBuilder().setAdapter(friendAdapter).setRecyclerView(recyclerView).setStickyHeadersAdapter(new StickyHeaderAdapter(this.cursor, list, firstLetters), false).build();
                }
                recyclerView.addItemDecoration(headerDecoration);
                friendAdapter.replaceCursor(cursor, !sortChanged);
                // The empty state is decided from the adapter's count after the swap, so it
                // reflects the new cursor.
                setContentEmpty(friendAdapter.getItemCount() == 0);
                setContentShown(true);
                sortChanged = false;
                Logger.error(TAG, "onQueryComplete = " + token + " count = " + friendAdapter.getItemCount()
                        + " mCursor.getColumnCount() = " + this.cursor.getColumnCount()
                        + " count = " + this.cursor.getCount());
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(String coUserId) {
        // FriendAdapter.bindFriendRow reads talkingId and shows the animation on the subtype 2
        // row whose id matches. The posted call covers every position from 0.
        talkingId = coUserId;
        // Posting defers the rebind to the RecyclerView's message queue rather than running it
        // inside the caller.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                friendAdapter.notifyItemRangeChanged(0, friendAdapter.getItemCount());
            }
        });

    }

    @Override
    public void onDataLoaded() {
        // This clears talkingId once, and only if it was set, then repeats the same call so the
        // animation is hidden.
        if(talkingId != null) {
            talkingId = null;
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    friendAdapter.notifyItemRangeChanged(0, friendAdapter.getItemCount());
                }
            });
        }
    }
    
    @Override
    public void loadData() {
        // Skips work when the fragment is detached or has no list yet, since getContext() and
        // recyclerView are needed below.
        if(!isAdded() || recyclerView == null) {
            return;
        }

        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                SyncManager.getInstance().syncBuddies(getContext(), new SyncCallback() {
                    @Override
                    public void onResult(boolean success, String result) {
                        // The list is re-queried only after a successful sync; a failure is only
                        // logged.
                        if(success) {
                            reloadFriends();
                        }
                        Logger.error("syncFriends success = ", success, " [", result, "]");
                    }
                });
            }
        });
    }

    @Override
    public boolean hasMore() {
        // While a row is long-press selected, this calls actionMode.finish() and reports false.
        if(actionMode != null) {
            actionMode.finish();
            return false;
        }
        return true;
    }

    public Uri getContentUri() {
        return FriendContract.CONTENT_URI;
    }

    public String getSortOrder() {
        // Also used by reloadFriends, so each mode's query sorts rows in the order that mode's
        // header building expects.
        return sortBySubtype ? "subtype ASC" : "first_letter ASC";
    }

    protected void reloadFriends() {
        // Cancels any pending token 0 query first, so an older result cannot arrive after a newer
        // one.
        queryHelper.cancelOperation(0);
        if(!sortBySubtype) {
            // Letter mode shows only subtype 2 rows; subtype mode queries every row.
            queryHelper.startQuery(0, null, getContentUri(), null, "subtype=?", new String[] { String.valueOf(2)}, getSortOrder());
        }
        else {
            queryHelper.startQuery(0, null, getContentUri(), null, null, null, getSortOrder());
        }
    }

    public void toggleSortMode() {
        // Sets sortChanged before the reload so onQueryComplete sees the change when the new
        // cursor arrives.
        sortBySubtype = !sortBySubtype;
        sortChanged = true;
        reloadFriends();
    }

    public boolean isSortBySubtype() {
        return sortBySubtype;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must exist before reloadFriends below, which calls startQuery on it.
        queryHelper = new WeakQueryHandler(getContext(), this);

        // The cursor is null on first creation and is supplied later by onQueryComplete.
        friendAdapter = new FriendAdapter(FriendListFragment.this, cursor);
        recyclerView.setAdapter(friendAdapter);
        // The divider asks friendAdapter.shouldHideDivider for each row, which hides it on the
        // last row of long lists.
        recyclerView.addItemDecoration(new com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration.Builder(getContext()).visibilityProvider(friendAdapter).build());

        setRefreshing(false);
        reloadFriends();
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored while a row is selected in action mode.
        if(actionMode == null) {
            int pos = recyclerView.getChildAdapterPosition(view);
            // If the view has no adapter position, pos is -1, moveToPosition returns false, and
            // nothing happens.
            if(cursor != null && cursor.moveToPosition(pos)) {
                FriendItem item = FriendItem.fromCursor(cursor);
                // Subtypes 0 and 1 open the friend info screen through the host callbacks; any
                // other subtype opens a talk screen with that friend.
                if(item.subType == 1 || item.subType == 0) {
                    getCallbacks().onFragmentEvent(Event.show_friend_info,item.id);
                }
                else {
                    Bundle args = new Bundle();
                    args.putString("extra_sip_id", item.id);
                    args.putString("extra_title", item.name);
                    args.putString("extra_thumb_url", item.thumb);
                    // lastTalk is passed in the same seconds unit stored in the row.
                    args.putLong("extra_date", item.lastTalk);
                    args.putLong("extra_count", 1);

                    TalkActivity.start(getContext(), args);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false while a mode is already open leaves the long press unhandled, so no
        // second selection starts.
        if(actionMode != null) return false;

        actionCallback.bindView(view);
        int pos = recyclerView.getChildAdapterPosition(view);
        if(cursor != null && cursor.moveToPosition(pos)) {
            final FriendItem item = FriendItem.fromCursor(cursor);
            // The item, with its position, rides on the view's tag so the remove action can read
            // it after the cursor moves.
            item.position = pos;
            view.setTag(item);
            view.setSelected(true);
            actionCallback.bindView(view);
            // getActivity() must be an android.support.v7.app.AppCompatActivity, or this cast throws.
            actionMode = ((android.support.v7.app.AppCompatActivity)getActivity()).startSupportActionMode(actionCallback);
        }
        // The long press is consumed even when the cursor cannot reach the position, in which case
        // no action mode starts.
        return true;
    }

    private RecyclerViewCallback actionCallback = new RecyclerViewCallback() {
        // Set through bindView before the mode starts, and read back by the remove action and
        // onDestroyActionMode.
        public View selectedView;

        // action mode closed
        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            // Clearing actionMode lets onClick and onLongClick respond again.
            actionMode = null;
            // Undoes the setSelected(true) applied in onLongClick.
            selectedView.setSelected(false);
        }

        @Override
        public void bindView(View view) {
            selectedView = view;
        }

        // inflates the context menu
        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.friends_context_menu,menu);
            return true;
        }

        // handles a context menu item
        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem menuItem) {
            switch(menuItem.getItemId()) {
                case R.id.ic_remove:
                    if(selectedView != null) {
                        // The FriendItem stored on the view's tag in onLongClick identifies which
                        // friend to remove.
                        final FriendItem tag = (FriendItem) selectedView.getTag();
                        showProgress(getString(R.string.loading));
                        requestBuddyAction(tag.id, "D", new com.android.volley.Response.Listener<ResultResponse>() {
                                    @Override
                                    public void onResponse(ResultResponse response) {
                                        if (response.isSuccess()) {
                                            // The local row is deleted only after the server
                                            // confirms, then the list is re-queried so the row
                                            // disappears.
                                            int delCount = getContext().getContentResolver().delete(getContentUri(), "uid=?", new String[]{tag.id});
                                            reloadFriends();
                                            Logger.error(TAG, "delete count = " + delCount);
                                        } else {
                                            Toast.makeText(getContext(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                        hideProgress();
                                    }

                                },
                                new com.android.volley.Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(com.android.volley.VolleyError error) {
                                        AppUtils.showExceptionToast(getContext(), error);
                                        hideProgress();
                                    }
                                });
                    }
                    // mode.finish() runs right after the request is queued, without waiting for the
                    // response.
                    mode.finish();
                    return true;
                case R.id.ic_cancel:
                    mode.finish();
                    return true;
                default:
            }
            return false;
        }

        // nothing to prepare
        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }
    };
}
