/*
 * Shows another user's profile as a grid. The grid header holds the photo, the details and an
 * action button, and the grid items are the mutual friends. onActivityCreated reads the user id
 * and origin from the arguments, builds the header and adapter, then calls loadProfile, which
 * fetches the profile and fills both the header and the shared friendItems list. The header
 * button's label and action depend on the returned relation: it either opens a talk with the user
 * or sends a buddy request through requestBuddy. The refresh layout cannot be pulled and serves
 * only as a loading indicator, which every response path turns off.
 */
package net.ib.autalk.ui.channel;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ib.autalk.R;
import net.ib.autalk.api.GsonRequest;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.Friend;
import net.ib.autalk.model.ResultResponse;
import net.ib.autalk.model.UserProfileResponse;
import net.ib.autalk.fragmentevent.Event;
import net.ib.autalk.fragment.DialogProgressFragment;
import net.ib.autalk.log.Logger;
import net.ib.autalk.model2.ActionEvent;
import net.ib.autalk.model2.ActionEventType;
import net.ib.autalk.model2.ActionType;
import net.ib.autalk.provider.contract.FriendContract;
import net.ib.autalk.ui.TalkActivity;
import net.ib.autalk.ui.widget.MultiSwipeRefreshLayout;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.PrefUtils;

public class FriendInfoDialog extends DialogProgressFragment {
    private static final String TAG = FriendInfoDialog.class.getSimpleName();

    /**
     * Set from "extra_sip_id" in onActivityCreated. Used as U_ID in both requests and as the key
     * when looking up the last talk time.
     */
    String userId;
    /**
     * Chooses how a talk is opened: true asks the callbacks to show the talking fragment in place,
     * false starts TalkActivity.
     */
    boolean fromTalk = false;

    MultiSwipeRefreshLayout refreshLayout;

    View headerView;
    private View stickyView;
    GridViewWithHeaderAndFooter gridView;
    BuddyAdapter adapter;

    /**
     * The same list instance is given to BuddyAdapter, so loadProfile refills it in place and
     * notifies the adapter instead of replacing it.
     */
    List<Friend> friendItems = new ArrayList<>();

    UserProfileResponse friendInfo;

    /**
     * Always sets arguments, which onActivityCreated reads without a null check.
     */
    public static FriendInfoDialog newInstance(String friendId, boolean fromTalk) {
        FriendInfoDialog infoFragment = new FriendInfoDialog();

        Bundle args = new Bundle();
        args.putString("extra_sip_id", friendId);
        args.putBoolean("extra_from_talk", fromTalk);

        infoFragment.setArguments(args);
        return infoFragment;
    }

    /**
     * Sends a buddy request of the given relation type for userId. The caller's listener handles
     * the parsed result, while a network error is only logged and the listener is not called.
     */
    final void requestBuddy(final String userId, final String relation, Response.Listener<ResultResponse> listener) {
        // request Buddy!
        String url = String.format("%s/buddyRequest.php", "https://chat.example/API");
        Map<String, String> params = new HashMap<>();
        params.put("ID", PrefUtils.getPref(getAppContext(), "pref_id"));
        params.put("PW", PrefUtils.getPref(getAppContext(), "pref_pw"));
        params.put("Auth", PrefUtils.getPref(getAppContext(), "pref_auth_key"));
        params.put("U_ID", userId);
        params.put("Type", relation);

        GsonRequest request = new GsonRequest(
                Request.Method.POST, url,
                ResultResponse.class, null,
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

    public void loadProfile() {

        // Posted so it runs after the layout pass; the check avoids restarting an indicator that
        // is already spinning.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (!refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(true);
                }
            }
        });

        String url = String.format("%s/getProfile.php", "https://chat.example/API");
        Map<String, String> params = new HashMap<>();
        params.put("ID", PrefUtils.getPref(getAppContext(), "pref_id"));
        params.put("PW", PrefUtils.getPref(getAppContext(), "pref_pw"));
        params.put("Auth", PrefUtils.getPref(getAppContext(), "pref_auth_key"));
        params.put("U_ID", userId);

        // The placeholder is set before the request so a photo from an earlier load is not shown
        // while waiting.
        final ImageView view = (ImageView) headerView.findViewById(R.id.logo);
        view.setImageResource(R.drawable.img_group_empty);
        GsonRequest request = new GsonRequest(
                Request.Method.POST,
                url, UserProfileResponse.class, null,
                new Response.Listener<UserProfileResponse>() {
                    @Override
                    public void onResponse(final UserProfileResponse profile) {
                        try {
                            // A successful response that arrives while the dialog is being removed
                            // is dropped without touching the views; a failure response is still
                            // reported below.
                            if (profile.isSuccess() && !isRemoving()) {
                                Logger.debug("getFriendInfo success [", new Gson().toJson(profile).toString(), "]");
                                friendInfo = profile;

                                // Clearing before adding means a repeat load replaces the mutual
                                // friends rather than appending duplicates.
                                friendItems.clear();

                                if (profile.mutualFriends != null && profile.mutualFriends.size() > 0) {
                                    friendItems.addAll(profile.mutualFriends);
                                }

                                adapter.notifyDataSetChanged();

                                // Names of the "_Q.jpg" and "_T.png" form are swapped for the
                                // ".jpg" form: "a_Q.jpg" and "a_T.png" both become "a.jpg".
                                // String.replace changes every occurrence, not only the suffix.
                                String photoUrl = profile.photo;
                                if (photoUrl != null && photoUrl.endsWith("_Q.jpg")) {
                                    photoUrl = photoUrl.replace("_Q.jpg", ".jpg");
                                } else if (photoUrl != null && photoUrl.endsWith("_T.png")) {
                                    photoUrl = photoUrl.replace("_T.png", ".jpg");
                                }

                                if (!TextUtils.isEmpty(photoUrl)) {
                                    // The placeholder is used for both the loading and error
                                    // states, so a failed load keeps the empty image.
                                    VolleyManager.getImageLoader(getAppContext()).get(photoUrl, ImageLoader.getImageListener(view, R.drawable.img_group_empty, R.drawable.img_group_empty));
                                }

                                ((TextView) headerView.findViewById(R.id.tv_subject)).setText(profile.name);
                                ((TextView) headerView.findViewById(R.id.tv_owner)).setText(profile.location);
                                ((TextView) headerView.findViewById(R.id.owner)).setText(profile.birth);
                                ((TextView) headerView.findViewById(R.id.header_title)).setText(R.string.mutual_friends);
                                if (!TextUtils.isEmpty(profile.about)) {
                                    ((TextView) headerView.findViewById(R.id.tv_description)).setText(profile.about);
                                } else {
                                    // The description row is hidden rather than shown empty when
                                    // the profile has no about text.
                                    headerView.findViewById(R.id.tv_description).setVisibility(View.GONE);
                                }

                                final Button button = (Button) headerView.findViewById(R.id.btn_join);
                                // A non-empty account id hides the button. Otherwise the relation
                                // picks the label: none gives request, "F" gives talk, "R" gives
                                // accept, and any other value hides the button.
                                if (!TextUtils.isEmpty(profile.accountId)) {
                                    button.setVisibility(View.GONE);
                                } else {
                                    if (TextUtils.isEmpty(profile.relation)) {
                                        button.setText(R.string.request);
                                        button.setVisibility(View.VISIBLE);
                                    } else {
                                        if ("F".equals(profile.relation)) {
                                            button.setText(R.string.talk);
                                            button.setVisibility(View.VISIBLE);
                                        } else if ("R".equals(profile.relation)) {
                                            button.setText(R.string.accept);
                                            button.setVisibility(View.VISIBLE);
                                        } else {
                                            button.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                // The listener is attached even when the button is hidden. Its
                                // branch follows the relation captured from this response, not the
                                // label shown.
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if ("F".equals(profile.relation)) {
                                            // Stays 0 when no local friend row exists for userId
                                            // or the query fails, and is passed on as the talk
                                            // date.
                                            long talkDate = 0;

                                            Cursor cursor = null;
                                            try {
                                                cursor = getAppContext().getContentResolver().query(
                                                        FriendContract.CONTENT_URI,
                                                        null,
                                                        "uid=?",
                                                        new String[]{userId},
                                                        null);
                                                if (cursor != null) {
                                                    // Only the first matching row is read.
                                                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                                                        talkDate = cursor.getLong(cursor.getColumnIndex("last_talk"));
                                                    }
                                                    cursor.close();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            final Bundle args = new Bundle();
                                            args.putString("extra_sip_id", userId);
                                            args.putString("extra_thumb_url", profile.photo);
                                            args.putString("extra_title", profile.name);
                                            args.putLong("extra_count", 1);
                                            args.putLong("extra_date", talkDate);

                                            // When opened from a talk, the dialog closes before
                                            // asking the callbacks to show the talking fragment;
                                            // otherwise a new TalkActivity is started and the
                                            // dialog stays open.
                                            if (fromTalk) {
                                                dismissAllowingStateLoss();
                                                getCallbacks().onFragmentEvent(Event.show_talking_fragment, args);
                                            } else {
                                                TalkActivity.start(getAppContext(), args);
                                            }

                                        } else {
                                            // The clicked view is the button, disabled to block
                                            // repeated requests. It is hidden on success and
                                            // enabled again on a failure response.
                                            view.setEnabled(false);
                                            // Both the request and accept labels send relation
                                            // "R".
                                            requestBuddy(userId, "R", new Response.Listener<ResultResponse>() {
                                                @Override
                                                public void onResponse(ResultResponse response) {
                                                    if (response.isSuccess()) {
                                                        button.setVisibility(View.GONE);
                                                        AppUtils.postEvent(new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_FRIEND_UPDATE), true);
                                                    } else {
                                                        button.setEnabled(true);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            } else if (!profile.isSuccess()) {
                                // Failure responses are reported with the server's message; the
                                // refresh indicator is stopped in the finally block.
                                profile.logRegisterFailure();
                                AppUtils.showToast(getAppContext(), profile.getErrorMessage());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs after success, after failure and after any exception while
                            // filling the views, so the indicator always stops.
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logException(error);

                        AppUtils.showExceptionToast(getAppContext(), error);

                        // Network errors also stop the indicator, after the error toast.
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                }
        );
        request.setParams(params);
        VolleyManager.addToRequestQueue(getAppContext(), request);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle args = getArguments();

        // Arguments come from newInstance, which always sets them; fromTalk defaults to false when
        // absent.
        userId = args.getString("extra_sip_id");
        fromTalk = args.getBoolean("extra_from_talk", false);

        refreshLayout = (MultiSwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
        // Disabled so the user cannot pull to refresh; loadProfile still turns its indicator on
        // and off from code.
        refreshLayout.setEnabled(false);

        gridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.grid);
        adapter = new BuddyAdapter(this, getAppContext(), friendItems);
        headerView = LayoutInflater.from(getAppContext()).inflate(R.layout.info_layout, null);
        headerView.setClickable(false);
        stickyView =  headerView.findViewById(R.id.sticky);
        // The header is added before setAdapter, as header views require, and is marked not
        // selectable.
        gridView.addHeaderView(headerView, null, false);
        gridView.setAdapter(adapter);

        final ImageView logoView = (ImageView) headerView.findViewById(R.id.logo);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll can fire before any child is laid out, when getChildAt(0) would return
                // null.
                if (visibleItemCount == 0) {
                    return;
                }

                // While the header is the first visible item, the logo moves at half the scroll
                // speed: a header top of -200 gives a translation of 100.
                if (firstVisibleItem == 0) {
                    logoView.setTranslationY(-gridView.getChildAt(0).getTop() / 2);
                }
            }
        });

        // Called last, once the header, adapter and refresh layout it uses have been set up.
        loadProfile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up in onActivityCreated, after this layout has been inflated.
        return inflater.inflate(R.layout.fragment_channel_info_layout, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
