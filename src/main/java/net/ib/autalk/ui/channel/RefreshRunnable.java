package net.ib.autalk.ui.channel;

/**
 * Starts the refresh spinner. Posted from loadProfile.
 */
class RefreshRunnable
    implements Runnable
{

    final FriendInfoFragment owner;

    RefreshRunnable(FriendInfoFragment fragment)
    {
        owner = fragment;
    }

    public void run()
    {
        owner.swipeRefresh.setRefreshing(true);
    }
}
