/*
 * ViewPager that animates page switches over a fixed duration and has a switch that lets nested
 * ViewPagers keep horizontal drags. Every constructor runs initScroller, which keeps three pages
 * on each side and replaces the private scroller with a ViewPagerScroller by reflection. canScroll
 * and onInterceptTouchEvent both read the canScroll flag, set through setCanScroll, to decide
 * whether a child pager or this one handles the gesture.
 */
package net.ib.autalk.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;

import net.ib.autalk.R;

public class NavViewPager extends ViewPager {
    private static final String TAG = NavViewPager.class.getSimpleName();

    public NavViewPager(Context context) {
        super(context);
        Log.e(TAG, "NavViewPager1");
        initScroller(null, 0);
    }

    public NavViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.e(TAG, "NavViewPager2");
        initScroller(attrs, 0);
    }

    public NavViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        Log.e(TAG, "NavViewPager3");
        initScroller(attrs, defStyleAttr);
    }

    private int pagerId = R.id.pager;

    private void initScroller(AttributeSet attrs, int defStyleAttr){
        setOffscreenPageLimit(3);
        try {
            // Reflection on the support ViewPager's private mScroller field. If the field is
            // absent or inaccessible, the exception is printed and the default scroller stays.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new ViewPagerScroller(this, getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to false, so nested pagers get only the standard ViewPager behaviour until
     * setCanScroll(true) is called.
     */
    private boolean canScroll = false;
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // ViewPager asks this before it starts a drag. Answering true for any other ViewPager in
        // the touched chain leaves the gesture to that child, whatever page the child is on.
        if (canScroll && v != this && v instanceof ViewPager) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    public boolean getCanScroll() { return this.canScroll; }
    public void setCanScroll(boolean canScroll) { this.canScroll = canScroll; }

    /////////////////////////////////////////////////////////////////////////////////////////
    // 터치 이벤트 가로채기
    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.pagerId > 0) {
            // findViewById searches this view and its descendants, so this finds the view with
            // that id inside this pager's hierarchy, or returns null.
            ViewPager pager = (ViewPager) findViewById(this.pagerId);
            if (!canScroll) {
                if (pager != null) {
                    // With scrolling off, the found pager's disallow-intercept request is set and
                    // passed on to its ancestors; with scrolling on, the request is withdrawn.
                    pager.requestDisallowInterceptTouchEvent(true);
                }
            } else {
                if (pager != null) {
                    pager.requestDisallowInterceptTouchEvent(false);
                }
            }
        }
        // The flag changes only affect later dispatch; the decision for this event still comes
        // from ViewPager.
        return super.onInterceptTouchEvent(event);
    }
}
