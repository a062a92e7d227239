/*
 * Receives Volley failures from sendBuddyRequest and only logs them through Logger.
 */
package net.ib.autalk.ui.channel;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.ib.autalk.log.Logger;

class BuddyRequestErrorListener
    implements Response.ErrorListener
{

    final FriendInfoFragment owner;

    BuddyRequestErrorListener(FriendInfoFragment fragment)
    {
        owner = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        Logger.logException(error);
    }
}
