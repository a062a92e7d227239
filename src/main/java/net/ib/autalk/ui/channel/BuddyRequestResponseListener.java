package net.ib.autalk.ui.channel;

import android.view.View;

import com.android.volley.Response;

import net.ib.autalk.model.ResultResponse;
import net.ib.autalk.model2.ActionEvent;
import net.ib.autalk.model2.ActionEventType;
import net.ib.autalk.model2.ActionType;
import net.ib.autalk.utils.AppUtils;

/**
 * Handles the buddy-request result for the button that the click disabled.
 */
class BuddyRequestResponseListener
    implements Response.Listener<ResultResponse>
{

    final BuddyRequestClickListener owner;

    BuddyRequestResponseListener(BuddyRequestClickListener clickListener)
    {
        owner = clickListener;
    }

    @Override
    public void onResponse(ResultResponse response)
    {
        // On success the button is hidden and a friend update is broadcast. On
        // failure it is re-enabled so the user can try again.
        if(response.isSuccess())
        {
            owner.button.setVisibility(View.GONE);
            AppUtils.postEvent(new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_FRIEND_UPDATE), true);
            return;
        } else
        {
            owner.button.setEnabled(true);
            return;
        }
    }
}
