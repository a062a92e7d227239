/*
 * Moves the profile header's logo with a parallax effect as the grid scrolls.
 */
package net.ib.autalk.ui.channel;

import android.widget.AbsListView;
import android.widget.ImageView;

class ChannelScrollListener
    implements android.widget.AbsListView.OnScrollListener
{

    final FriendInfoFragment owner;
    final ImageView logo;

    ChannelScrollListener(FriendInfoFragment fragment, ImageView logoView)
    {
        owner = fragment;
        logo = logoView;
    }

    /**
     * Acts only while the header is the first visible item. A header top of -101 gives 101 / 2 =
     * 50 after integer division, so the logo shifts down 50 while the header moves up 101.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Parallax: move the logo at half the scroll speed of the header
        if(visibleItemCount != 0 && firstVisibleItem == 0)
            logo.setTranslationY(-owner.gridView.getChildAt(0).getTop() / 2);
    }

    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }
}
