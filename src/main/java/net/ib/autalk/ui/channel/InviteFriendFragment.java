package net.ib.autalk.ui.channel;

import android.database.Cursor;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ib.autalk.R;
import net.ib.autalk.api.GsonRequest;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.fragment.RecyclerListFragment;
import net.ib.autalk.log.Logger;
import net.ib.autalk.model.BaseResponse;
import net.ib.autalk.model2.ActionEvent;
import net.ib.autalk.model2.ActionEventType;
import net.ib.autalk.model2.ActionType;
import net.ib.autalk.model2.FriendItem;
import net.ib.autalk.provider.contract.FriendContract;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.PrefUtils;
import net.ib.autalk.utils.QueryListener;
import net.ib.autalk.utils.WeakQueryHandler;

/**
 * Friends (subtype 2 rows of the friend table) with check boxes. The host's invite menu item is
 * enabled while one is checked and sends the checked friends' invitations to the channel.
 */
public class InviteFriendFragment extends RecyclerListFragment implements QueryListener {
    static final String TAG = InviteFriendFragment.class.getSimpleName();

    protected WeakQueryHandler queryHandler;

    /**
     * The adapter reads its rows straight from this list.
     */
    List<FriendItem> friends = new ArrayList<>();

    InviteFriendAdapter friendAdapter;

    private String channelId;

    /**
     * True when opened right after the channel was created: then the host closes once the
     * invitations are sent.
     */
    private boolean newChannel;

    public static InviteFriendFragment newInstance(String channelId, boolean newChannel) {
        InviteFriendFragment fragment = new InviteFriendFragment();
        Bundle args = new Bundle();
        args.putString("extra_sip_id", channelId);
        args.putBoolean("extra_new_channel", newChannel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (token == 0 && cursor != null) {
            friends.clear();
            while (cursor.moveToNext()) {
                friends.add(FriendItem.fromCursor(cursor));
            }
            cursor.close();
            friendAdapter.notifyDataSetChanged();
            // The result can arrive after the view is gone.
            if (getView() != null) {
                setContentEmpty(friends.isEmpty());
                setContentShown(true);
            }
        }
    }

    @Override
    public void loadData() {
        queryHandler.cancelOperation(0);
        queryHandler.startQuery(0, null, FriendContract.CONTENT_URI, null, "subtype=?",
                new String[]{String.valueOf(2)}, "first_letter ASC");
    }

    @Override
    public boolean hasMore() {
        // No paging and no action mode here.
        return true;
    }

    /**
     * Called by the adapter when a check box changes: the host's menu icon follows the selection.
     */
    void onSelectionChanged() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    public boolean isInviteEnabled() {
        return friendAdapter != null && friendAdapter.hasSelection();
    }

    /**
     * Back first clears a selection and returns false; with nothing checked it returns true and
     * Back closes this screen.
     */
    public boolean handleBackPress() {
        if (isInviteEnabled()) {
            friendAdapter.clearSelection();
            onSelectionChanged();
            return false;
        }
        return true;
    }

    /**
     * Invites every checked friend in one request. After channel creation the host is closed;
     * from the talk screen this screen is popped. A failure keeps the selection and shows the
     * server's message.
     */
    public void sendInvites() {
        showProgress(getString(R.string.loading));

        String apiPath = String.format("%s/chInvite.php", "https://chat.example/API");
        Map<String, String> params = new HashMap<>();
        params.put("ID", PrefUtils.getPref(getContext(), "pref_id"));
        params.put("PW", PrefUtils.getPref(getContext(), "pref_pw"));
        params.put("Auth", PrefUtils.getPref(getContext(), "pref_auth_key"));
        params.put("CH_ID", channelId);
        params.put("Invite", friendAdapter.getSelectedIds());

        GsonRequest<BaseResponse> request =
                new GsonRequest<>(Request.Method.POST, apiPath, BaseResponse.class, null,
                        new Response.Listener<BaseResponse>() {
                            @Override
                            public void onResponse(BaseResponse response) {
                                hideProgress();
                                if (response.isSuccess()) {
                                    Logger.error(TAG, "sendInvites success " + channelId);
                                    if (newChannel) {
                                        // AddChannelActivity, running, finishes on AT_ACTION_CLOSE. Not sticky: that
                                        // would replace the sticky channel update that the tabs read on return.
                                        AppUtils.postEvent(new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_CLOSE), false);
                                    } else if (isAdded()) {
                                        getFragmentManager().popBackStack();
                                    }
                                } else {
                                    response.logRegisterFailure();
                                    AppUtils.showToast(getContext(), response.getErrorMessage());
                                }
                            }
                        }, new Response.ErrorListener() {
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments come from newInstance.
        channelId = getArguments().getString("extra_sip_id");
        newChannel = getArguments().getBoolean("extra_new_channel");

        // loadData uses queryHandler, so it must not run before this line.
        queryHandler = new WeakQueryHandler(getContext(), this);

        friendAdapter = new InviteFriendAdapter(this);
        recyclerView.setAdapter(friendAdapter);
        addItemDecoration();

        loadData();
    }
}
