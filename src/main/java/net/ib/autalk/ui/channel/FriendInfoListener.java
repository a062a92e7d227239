/*
 * Applies a profile response to a FriendInfoFragment. On success it replaces the mutual-friend
 * grid, loads the large photo into the header logo, fills the header text and sets up the
 * request/accept button. On failure it logs and shows the server's message as a toast. Any
 * exception is swallowed after its stack trace is printed, and the spinner stops in every case.
 */
package net.ib.autalk.ui.channel;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;

import net.ib.autalk.R;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.UserProfileResponse;
import net.ib.autalk.log.Logger;
import net.ib.autalk.utils.AppUtils;

class FriendInfoListener
    implements Response.Listener<UserProfileResponse>
{

    final FriendInfoFragment owner;
    /**
     * The header logo, already reset to the placeholder by loadProfile.
     */
    final ImageView logo;

    FriendInfoListener(FriendInfoFragment fragment, ImageView logoView)
    {
        owner = fragment;
        logo = logoView;
    }

    @Override
    public void onResponse(UserProfileResponse profile)
    {
        try
        {
            if(profile.isSuccess())
            {
                Logger.debug(new Object[] {
                    "getChannelInfo success [", (new com.google.gson.Gson()).toJson(profile).toString(), "]"
                });
                // profile and members are replaced only on success, so a failed response keeps
                // the previous grid.
                owner.profile = profile;
                owner.members.clear();
                // A null or empty list leaves the grid empty after the clear.
                if(profile.mutualFriends != null && profile.mutualFriends.size() > 0)
                    owner.members.addAll(profile.mutualFriends);
                // Needed because the adapter holds this same list and isn't told about changes
                // made to it in place.
                owner.memberAdapter.notifyDataSetChanged();
                // Load the full-size photo instead of the thumbnail variant
                String photoUrl = profile.photo;
                // One suffix is rewritten: "a/b_Q.jpg" becomes "a/b.jpg" and "a/b_T.png" becomes
                // "a/b.jpg". Other URLs pass unchanged.
                if(photoUrl != null && photoUrl.endsWith("_Q.jpg"))
                    photoUrl = photoUrl.replace("_Q.jpg", ".jpg");
                else
                    if(photoUrl != null && photoUrl.endsWith("_T.png"))
                        photoUrl = photoUrl.replace("_T.png", ".jpg");
                // A null or empty URL leaves the placeholder from loadProfile in place.
                if(!TextUtils.isEmpty(photoUrl))
                    VolleyManager.getImageLoader(owner.getAppContext()).get(photoUrl, ImageLoader.getImageListener(logo, R.drawable.img_group_empty, R.drawable.img_group_empty));
                ((TextView)owner.headerView.findViewById(R.id.tv_subject)).setText(profile.name);
                ((TextView)owner.headerView.findViewById(R.id.tv_owner)).setText(profile.location);
                ((TextView)owner.headerView.findViewById(R.id.owner)).setText(profile.birth);
                ((TextView)owner.headerView.findViewById(R.id.header_title)).setText(R.string.mutual_friends);
                // An empty about hides the description view rather than showing blank text.
                if(!TextUtils.isEmpty(profile.about))
                    ((TextView)owner.headerView.findViewById(R.id.tv_description)).setText(profile.about);
                else
                    owner.headerView.findViewById(R.id.tv_description).setVisibility(View.GONE);
                Button button = (Button)owner.headerView.findViewById(R.id.btn_join);
                // An empty relation shows "request", "R" shows "accept", and any other value hides
                // the button.
                if(!TextUtils.isEmpty(profile.relation))
                {
                    if("R".equals(profile.relation))
                    {
                        button.setText(R.string.accept);
                        button.setVisibility(View.VISIBLE);
                    } else
                    {
                        button.setVisibility(View.GONE);
                    }
                } else
                {
                    button.setText(R.string.request);
                    button.setVisibility(View.VISIBLE);
                }
                // Attached in all three cases, even when the button is hidden; the click handler
                // itself skips a relation of "F".
                button.setOnClickListener(new BuddyRequestClickListener(this, profile, button));
            } else
            {
                profile.logRegisterFailure();
                AppUtils.showToast(owner.getAppContext(), profile.getErrorMessage());
            }
        }
        catch(Exception exception)
        {
            // Exceptions are only printed, so header fields set before the failure stay updated.
            exception.printStackTrace();
        }
        finally
        {
            // Placed in finally so the spinner started by loadProfile stops on success, failure
            // and exception alike.
            owner.swipeRefresh.setRefreshing(false);
        }
    }
}
