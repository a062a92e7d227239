/*
 * Scroller with a decelerating curve that ignores the requested duration and always scrolls over
 * 300 ms; NavViewPager installs it for page switches.
 */
package net.ib.autalk.utils;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

public class ViewPagerScroller extends Scroller {

    final NavViewPager pager;

    public ViewPagerScroller(NavViewPager pager, Context context) {
        super(context, new DecelerateInterpolator());
        this.pager = pager;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, 300);
    }
}
