package net.ib.autalk.ui.channel;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.ib.autalk.log.Logger;
import net.ib.autalk.utils.AppUtils;

/**
 * On a Volley failure it logs the error, stops the spinner started by loadProfile and shows a
 * toast.
 */
class FriendInfoErrorListener
    implements Response.ErrorListener
{

    final FriendInfoFragment owner;

    FriendInfoErrorListener(FriendInfoFragment fragment)
    {
        owner = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        Logger.logException(error);
        owner.swipeRefresh.setRefreshing(false);
        AppUtils.showExceptionToast(owner.getAppContext(), error);
    }
}
