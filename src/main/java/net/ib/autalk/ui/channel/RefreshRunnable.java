package net.ib.autalk.ui.channel;

/**
 * Starts the refresh spinner. Posted from loadChannelInfo.
 */
class RefreshRunnable
    implements Runnable
{

    final ChannelInfoFragment3 owner;

    RefreshRunnable(ChannelInfoFragment3 channelinfofragment)
    {
        owner = channelinfofragment;
    }

    public void run()
    {
        owner.swipeRefresh.setRefreshing(true);
    }
}
