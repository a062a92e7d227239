/*
 * Handles a tap on the header's request/accept button. Unless the relation is "F", it sends a type
 * "R" buddy request for the shown user through the fragment.
 */
package net.ib.autalk.ui.channel;

import android.view.View;
import android.widget.Button;

import net.ib.autalk.model.UserProfileResponse;

class BuddyRequestClickListener
    implements android.view.View.OnClickListener
{

    final FriendInfoListener owner;
    final UserProfileResponse info;
    final Button button;

    BuddyRequestClickListener(FriendInfoListener listener, UserProfileResponse profile, Button joinButton)
    {
        owner = listener;
        info = profile;
        button = joinButton;
    }

    public void onClick(View view)
    {
        // Disabled first so repeated taps send one request; the response listener hides it or
        // enables it again.
        view.setEnabled(false);
        if(!"F".equals(info.relation))
            owner.owner.sendBuddyRequest(owner.owner.userId, "R", new BuddyRequestResponseListener(this));
    }
}
