/*
 * Shows user search results as a paged RecyclerView list. loadData cancels any page still loading,
 * empties buddies and restarts at page 1. loadPage then posts the keyword, the account values
 * stored in preferences and the page number, and on success appends the results. The buddies list
 * holds a search row first, then the results, then a 'more' row while further pages exist.
 * Scrolling the last row into view asks for the next page unless a load is still running, and a
 * failed page moves the counter back so the same page is asked again. A tap raises a friend-info
 * event with the row's id, and a long press opens a contextual action bar.
 */
package net.ib.autalk.ui.channel;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.ib.autalk.R;
import net.ib.autalk.api.GsonRequest;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.Friend;
import net.ib.autalk.model.FriendSearchResponse;
import net.ib.autalk.model.ResultResponse;
import net.ib.autalk.fragment.RecyclerListFragment;
import net.ib.autalk.fragment.RecyclerViewCallback;
import net.ib.autalk.fragmentevent.Event;
import net.ib.autalk.log.Logger;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.PrefUtils;

/**
 * 친구 검색 결과 화면.
 */
public class BuddySearchFragment extends RecyclerListFragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Log tag for the scroll listener's paging message.
     */
    static final String TAG = BuddySearchFragment.class.getSimpleName();

    /**
     * Created in onActivityCreated before the first loadData, because every page response calls
     * notifyDataSetChanged on it.
     */
    FriendSearchAdapter friendAdapter;
    /**
     * Rows in display order: searchItem at index 0, then the fetched friends, then moreItem while
     * maxPage is greater than page.
     */
    ArrayList<Friend> buddies = new ArrayList<>();

    /**
     * page is the number of the last page requested. maxPage is the count from the latest
     * successful response. Both start at 1, so scrolling fetches nothing more until a response
     * reports a larger maxPage.
     */
    int page = 1;
    int maxPage = 1;
    /**
     * Null or empty means the Keyword parameter is left out of the request.
     */
    String keyword;
    /**
     * The most recent page request, kept so loadData can cancel it.
     */
    Request<?> pageRequest;
    /**
     * Placeholder rows reused across loads. Keeping one instance lets buddies.remove(moreItem)
     * take out the old trailing row before new results are appended.
     */
    Friend moreItem = new Friend();
    Friend searchItem = new Friend();
    /**
     * Not assigned in this class, so it may be null; the scroll listener checks for that before
     * hiding the keyboard.
     */
    EditText searchInput;


    /**
     * Drives the contextual action bar that onLongClick opens. onLongClick calls bindView with the
     * pressed row before starting the mode.
     */
    private RecyclerViewCallback actionCallback = new RecyclerViewCallback() {

        public View selectedView;

        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            //메뉴를 액션바에 인플레이팅
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.neighborhood_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            // Only ic_remove and ic_cancel report the click as handled, and both close the action
            // mode.
            boolean handled = false;
            //액션버튼을 클릭했을때 동작을 정의
            switch (item.getItemId()) {
                case R.id.ic_remove:
                    if (selectedView != null) {
                    }
                    mode.finish();
                    handled = true;
                    break;
                case R.id.ic_cancel:
                    mode.finish();
                    handled = true;
                    break;
                default:
                    break;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            // Clearing actionMode lets onLongClick start a new mode and makes hasMore return true
            // again.
            actionMode = null;
            // Undoes the setSelected(true) highlight that onLongClick put on the row.
            selectedView.setSelected(false);
        }

        @Override
        public void bindView(View view) {
            selectedView = view;
        }
    };

    /**
     * Requests one result page and merges it into buddies. setRefreshing(true) comes first, so
     * onScrolled's isRefreshing check blocks further page requests until a callback calls
     * stopRefreshing.
     */
    final void loadPage(String keyword, int page) {
        setRefreshing(true);
        String url = String.format("%s/buddySearch.php", "https://api.chatapp.example/API");
        Map<String, String> params = new HashMap<>();
        params.put("ID", PrefUtils.getPref(getAppContext(), "pref_id"));
        params.put("PW", PrefUtils.getPref(getAppContext(), "pref_pw"));
        params.put("Auth", PrefUtils.getPref(getAppContext(), "pref_auth_key"));
        if (!TextUtils.isEmpty(keyword)) {
            params.put("Keyword", keyword);
        }
        // Page is always sent, counting from 1.
        params.put("Page", String.valueOf(page));
        GsonRequest<FriendSearchResponse> request =
                new GsonRequest<>(Request.Method.POST, url,
                        FriendSearchResponse.class,
                        null,
                        new Response.Listener<FriendSearchResponse>() {
                            @Override
                            public void onResponse(FriendSearchResponse response) {
                                try {
                                    if (response.isSuccess()) {
                                        Logger.debug("getFriends success [", new com.google.gson.Gson().toJson(response), "]");
                                        // maxPage arrives as text; a value Integer.valueOf cannot
                                        // parse throws into the catch below.
                                        maxPage = Integer.valueOf(response.getMaxPage());
                                        // The list is empty only right after loadData cleared it,
                                        // so the search row is added once per load and always sits
                                        // at index 0.
                                        if (buddies.size() == 0) {
                                            searchItem.setViewType(200);
                                            buddies.add(searchItem);
                                        }
                                        // Takes out the previous trailing row so the new results
                                        // follow the old ones, and moreItem, if added again, ends
                                        // up last.
                                        buddies.remove(moreItem);
                                        buddies.addAll(response.getResults());
                                        // Compares with the field, which holds the page just
                                        // requested. Example: maxPage 3 after page 1 gives
                                        // [search, results, more]; after page 3 no more row is
                                        // added.
                                        if (maxPage > BuddySearchFragment.this.page) {
                                            moreItem.setViewType(100);
                                            buddies.add(moreItem);
                                        }
                                        friendAdapter.notifyDataSetChanged();
                                        setContentShown(true);
                                        setContentEmpty(buddies.isEmpty());
                                    } else {
                                        // A server-reported failure leaves the current rows as
                                        // they are. The search row is still ensured so the user
                                        // can type a new keyword.
                                        AppUtils.showToast(getAppContext(), response.getErrorMessage());
                                        if (buddies.size() == 0) {
                                            searchItem.setViewType(200);
                                            buddies.add(searchItem);
                                        }
                                        friendAdapter.notifyDataSetChanged();
                                        setContentShown(true);
                                        setContentEmpty(buddies.isEmpty());
                                    }
                                    // Releases the isRefreshing gate that onScrolled checks.
                                    stopRefreshing();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Here page is the parameter of this request, not the field.
                                try {
                                    Logger.logException(error);
                                    AppUtils.showExceptionToast(getAppContext(), error);
                                    // The failed page is asked again on the next scroll.
                                    if (page > 1) {
                                        // Example: page 3 fails, the field becomes 2, and the next
                                        // scroll to the last row raises it back to 3.
                                        BuddySearchFragment.this.page = page - 1;
                                    }
                                    setContentShown(true);
                                    // This path adds no search row, so a failed first page leaves
                                    // buddies empty and the empty view is shown.
                                    setContentEmpty(buddies.isEmpty());
                                    stopRefreshing();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                )
                ;
        request.setParams(params);
        // Stored before queuing so a following loadData can cancel it.
        pageRequest = request;
        VolleyManager.addToRequestQueue(getAppContext(), request);
    }

    /**
     * Posts a request about the user userId with the given type, sending the same stored account
     * values as loadPage. The caller's listener gets the decoded ResultResponse; transport errors
     * are only logged.
     */
    final void requestBuddy(String userId, String type, Response.Listener<ResultResponse> listener) {
        String url = String.format("%s/buddyRequest.php", "https://api.chatapp.example/API");
        Map<String, String> params = new HashMap<String, String>();
        params.put("ID", PrefUtils.getPref(getAppContext(), "pref_id"));
        params.put("PW", PrefUtils.getPref(getAppContext(), "pref_pw"));
        params.put("Auth", PrefUtils.getPref(getAppContext(), "pref_auth_key"));
        params.put("U_ID", userId);
        params.put("Type", type);

        GsonRequest<ResultResponse> request =
                new GsonRequest<ResultResponse>(Request.Method.POST, url,
                        ResultResponse.class,
                        null,
                        listener,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Logger.logException(error);
                            }
                        }
                );
        request.setParams(params);
        VolleyManager.addToRequestQueue(getAppContext(), request);
    }

    public static BuddySearchFragment newInstance() {
        BuddySearchFragment fragment = new BuddySearchFragment();
        return fragment;
    }

    /**
     * Hides the keyboard, stores the keyword and reloads from page 1. An empty keyword sends no
     * Keyword parameter.
     */
    public void search(String keyword) {
        AppUtils.hideKeyboardAfterDelay(getAppContext(), searchInput);
        this.keyword = keyword;
        loadData();
    }


    @Override
    public void loadData() {
        // A page still on its way belongs to the earlier list: it is dropped, not appended.
        if (pageRequest != null) {
            pageRequest.cancel();
        }
        // Hides the list until the first page answers; the response callbacks show it again.
        setContentShown(false);
        buddies.clear();
        page = 1;
        loadPage(this.keyword, page);
    }

    @Override
    public boolean hasMore() {
        // While a contextual action mode is open, this closes it and answers false; otherwise it
        // answers true.
        if (actionMode != null) {
            actionMode.finish();
            return false;
        }
        return true;
    }

    /**
     * Empties the input box and the keyword, then reloads the list without a filter.
     */
    public void clearSearch() {
        AppUtils.hideKeyboardAfterDelay(getAppContext(), searchInput);
        searchInput.setText(null);
        keyword = null;
        loadData();
    }

    /**
     * Returns true when no keyword is set and nothing was done. Otherwise it clears the search,
     * starts a reload and returns false.
     */
    public boolean clearKeywordIfSet() {
        if (TextUtils.isEmpty(keyword)) {
            return true;
        }
        clearSearch();
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before loadData below, since the response callbacks notify it.
        friendAdapter = new FriendSearchAdapter(this);
        recyclerView.setAdapter(friendAdapter);
        addItemDecoration();
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any scroll state change hides the soft keyboard.
                super.onScrollStateChanged(recyclerView, newState);
                if (searchInput != null) {
                    AppUtils.hideKeyboardAfterDelay(getAppContext(), searchInput);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                try {
                    // A page is still loading, so it is not requested twice.
                    if (isRefreshing()) {
                        return;
                    }
                    // Asks for the next page only when more pages exist and the final row,
                    // moreItem, is visible. Example: with maxPage 2, page 1 and 22 rows [search,
                    // 20 results, more], seeing position 21 fetches page 2.
                    if ((maxPage > page) && layoutManager.findLastVisibleItemPosition() == (buddies.size() - 1)) {
                        // page is raised before the request; the error listener steps it back on
                        // failure.
                        page++;
                        loadPage(keyword, page);
                        Logger.error(TAG, "OnScrollListener mMaxPage = " + maxPage + " mPage = " + page);
                    }
                } catch (Exception e) {
                }
            }
        });
        setContentShown(false);
        loadData();
    }

    @Override
    public void onClick(View v) {
        // Maps the tapped row view back to its item in buddies by adapter position.
        int position = recyclerView.getChildAdapterPosition(v);
        Friend item = buddies.get(position);
        AppUtils.hideKeyboardAfterDelay(getAppContext(), searchInput);
        // The event carries only the user id, not the Friend object.
        getCallbacks().onFragmentEvent(Event.show_friend_info, item.getId());
    }

    @Override
    public boolean onLongClick(View view) {
        // Only one action mode runs at a time; a long press during one is left unhandled.
        if (actionMode != null) {
            return false;
        }

        // The callback gets the row before the mode starts, so onDestroyActionMode can clear its
        // highlight.
        actionCallback.bindView(view);
        int position = recyclerView.getChildAdapterPosition(view);
        // The row's Friend is stored as the view tag so the action items can read it from
        // selectedView.
        view.setTag(buddies.get(position));
        view.setSelected(true);
        actionMode = ((android.support.v7.app.AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard when the screen goes to the background.
        AppUtils.hideKeyboardAfterDelay(getAppContext(), searchInput);
    }
}
