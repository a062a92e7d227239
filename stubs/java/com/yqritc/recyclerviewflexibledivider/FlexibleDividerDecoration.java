package com.yqritc.recyclerviewflexibledivider;

import android.support.v7.widget.RecyclerView;

/**
 * Stand-in for the flexible-divider library's base decoration, which no registry serves; only
 * its visibility hook is used.
 */
public abstract class FlexibleDividerDecoration extends RecyclerView.ItemDecoration {

    /** Says for a row whether the divider below it is left out. */
    public interface VisibilityProvider {
        boolean shouldHideDivider(int position, RecyclerView parent);
    }
}
