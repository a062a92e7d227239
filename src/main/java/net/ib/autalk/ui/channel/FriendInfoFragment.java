/*
 * Shows a user's profile as a grid of mutual friends under an inflated header, and sends buddy
 * requests for that user. onActivityCreated wires the views, reads the user id and calls
 * loadProfile, which starts the spinner and posts the profile request. FriendInfoListener then
 * fills the shared members list and the header; FriendInfoErrorListener stops the spinner on
 * failure. The header's button goes through BuddyRequestClickListener back into sendBuddyRequest.
 * The listeners read the package-private fields directly, so those fields must be set before any
 * response arrives.
 */
package net.ib.autalk.ui.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.ib.autalk.R;
import net.ib.autalk.api.GsonRequest;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.Friend;
import net.ib.autalk.model.ResultResponse;
import net.ib.autalk.model.UserProfileResponse;
import net.ib.autalk.fragment.ProgressFragment;
import net.ib.autalk.ui.widget.MultiSwipeRefreshLayout;
import net.ib.autalk.utils.PrefUtils;

public class FriendInfoFragment extends ProgressFragment
{

    private static final String TAG = FriendInfoFragment.class.getSimpleName();
    /**
     * Set from the extra_sip_id argument in onActivityCreated; it is both the profile shown and
     * the target of buddy requests.
     */
    String userId;
    GridViewWithHeaderAndFooter gridView;
    MemberAdapter memberAdapter;
    View headerView;
    protected MultiSwipeRefreshLayout swipeRefresh;
    private View stickyView;
    UserProfileResponse profile;
    /**
     * Shared by reference with memberAdapter. FriendInfoListener clears and refills it in place,
     * so it must not be reassigned.
     */
    List<Friend> members = new ArrayList<Friend>();

    public FriendInfoFragment() {}

    /**
     * Posts the stored login id, password and auth key together with the target user and the
     * request type as form parameters. The given listener gets the parsed ResultResponse, and
     * failures go only to BuddyRequestErrorListener.
     */
    final void sendBuddyRequest(String userId, String type, Response.Listener<ResultResponse> listener)
    {
        String url = String.format("%s/buddyRequest.php", new Object[] {
            "https://chat-server.example/API"
        });
        HashMap params = new HashMap();
        params.put("ID", PrefUtils.getString(getAppContext(), "pref_id"));
        params.put("PW", PrefUtils.getString(getAppContext(), "pref_pw"));
        params.put("Auth", PrefUtils.getString(getAppContext(), "pref_auth_key"));
        params.put("U_ID", userId);
        params.put("Type", type);
        GsonRequest<ResultResponse> request = new GsonRequest<>(Request.Method.POST, url, ResultResponse.class, null, listener, new BuddyRequestErrorListener(this));
        request.setParams(params);
        VolleyManager.addToRequestQueue(getAppContext(), request);
    }
    /**
     * The id is stored under extra_sip_id, the key onActivityCreated reads back as userId.
     */
    public static FriendInfoFragment newInstance(String sipId)
    {
        FriendInfoFragment fragment = new FriendInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_sip_id", sipId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Requires onActivityCreated to have set swipeRefresh, headerView and userId. It shows the
     * spinner, resets the logo to the placeholder and requests the profile.
     */
    public void loadProfile()
    {
        // Posted to the view's queue, so the spinner starts on the UI thread after this call
        // returns.
        swipeRefresh.post(new RefreshRunnable(this));
        String url = String.format("%s/getProfile.php", new Object[] {
            "https://chat-server.example/API"
        });
        HashMap params = new HashMap();
        params.put("ID", PrefUtils.getString(getAppContext(), "pref_id"));
        params.put("PW", PrefUtils.getString(getAppContext(), "pref_pw"));
        params.put("Auth", PrefUtils.getString(getAppContext(), "pref_auth_key"));
        params.put("U_ID", userId);
        ImageView logo = (ImageView)headerView.findViewById(R.id.logo);
        // Reset before each request so a reload doesn't keep the previous photo while it waits.
        logo.setImageResource(R.drawable.img_group_empty);
        GsonRequest<UserProfileResponse> request = new GsonRequest<>(Request.Method.POST, url, UserProfileResponse.class, null, new FriendInfoListener(this, logo), new FriendInfoErrorListener(this));
        request.setParams(params);
        VolleyManager.addToRequestQueue(getAppContext(), request);
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        swipeRefresh = (MultiSwipeRefreshLayout)getView().findViewById(R.id.ptr_layout);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
            android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // Pull-to-refresh is off; only loadProfile and the listeners drive the spinner.
        swipeRefresh.setEnabled(false);
        userId = getArguments().getString("extra_sip_id");
        gridView = (GridViewWithHeaderAndFooter)getView().findViewById(R.id.grid);
        memberAdapter = new MemberAdapter(this, getAppContext(), members);
        headerView = LayoutInflater.from(getAppContext()).inflate(R.layout.info_layout, null);
        headerView.setClickable(false);
        stickyView = headerView.findViewById(R.id.sticky);
        // Passing false keeps the header from being selectable.
        gridView.addHeaderView(headerView, null, false);
        gridView.setAdapter(memberAdapter);
        ImageView logo = (ImageView)headerView.findViewById(R.id.logo);
        gridView.setOnScrollListener(new ChannelScrollListener(this, logo));
        // Comes last because loadProfile and its listeners use swipeRefresh, headerView, userId
        // and memberAdapter, all set above.
        loadProfile();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_channel_info_layout, container, false);
    }

    public void onDestroy()
    {
        super.onDestroy();
    }

}
