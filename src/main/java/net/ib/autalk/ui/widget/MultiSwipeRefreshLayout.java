package net.ib.autalk.ui.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * Refresh layout that may wrap several children (a list or grid and its empty view): a pull starts
 * a refresh only when none of its visible children can still scroll up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private static final String TAG = MultiSwipeRefreshLayout.class.getSimpleName();

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Hidden children are skipped, so a gone list does not keep the empty view from refreshing.
     */
    @Override
    public boolean canChildScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
