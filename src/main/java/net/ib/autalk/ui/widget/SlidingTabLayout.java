/*
 * Builds one tab view per adapter page inside a single TabStrip child and keeps strip and pager in
 * step both ways. A tap on a tab calls setCurrentItem, and pager scroll and selection events reach
 * InternalPageChangeListener, which moves the indicator, scrolls the strip and marks the selected
 * tab before passing each event to the optional outside listener. setCustomTabView and
 * setDistributeEvenly are read only while tabs are built, so call them before setViewPager. The
 * adapter is read only in setViewPager, so a later adapter change needs another setViewPager call.
 */
package net.ib.autalk.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ib.autalk.R;

/**
 * Horizontal strip of tabs, one per page title of the pager's adapter. The selected tab is
 * underlined in its indicator colour, the underline follows the pager while it scrolls, and a
 * tapped tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private static final String TAG = SlidingTabLayout.class.getSimpleName();

    /**
     * Gap left of a scrolled-to tab, in dp; the constructor converts it to pixels once, so 24dp at
     * density 2.0 becomes 48px.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    /**
     * Padding on every side of a default TextView tab, in dp, converted to pixels for each tab
     * built.
     */
    private static final int TAB_PADDING_DIPS = 16;

    private final int titleOffset;
    /**
     * 0 means no custom layout, so each tab is a plain centred TextView.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;

    private ViewPager viewPager;
    /**
     * Receives every pager event after the strip has handled it; may be null.
     */
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener;
    /**
     * A single instance is kept so setViewPager can remove exactly this listener from the previous
     * pager.
     */
    private final InternalPageChangeListener pageChangeListener = new InternalPageChangeListener();

    /**
     * A HorizontalScrollView holds one direct child, so all tabs live inside this strip.
     */
    private final TabStrip tabStrip;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setHorizontalScrollBarEnabled(false);
        // Lets an evenly distributed strip stretch over the whole width.
        setFillViewport(true);

        titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Inflates layoutResId for each tab and puts the page title in its textViewId TextView.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /**
     * Tab i is underlined in colors[i % colors.length].
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * The pager's events are passed on to this listener after the strip has followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPagerPageChangeListener = listener;
    }

    /**
     * Builds the tabs from the pager's current adapter; call it after the adapter is set.
     */
    public void setViewPager(ViewPager viewPager) {
        // Detach from the old pager first so its events stop moving this strip, then drop the old
        // tabs.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        // A null pager leaves the strip empty.
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageChangeListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        // Without an adapter no tabs are built and the strip stays empty until setViewPager is
        // called again.
        if (adapter == null) {
            return;
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView tabTitleView;
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                tabTitleView = (TextView) tabView.findViewById(tabViewTextViewId);
            } else {
                tabTitleView = new TextView(getContext());
                tabTitleView.setGravity(Gravity.CENTER);
                int padding = (int) (TAB_PADDING_DIPS * getResources().getDisplayMetrics().density);
                tabTitleView.setPadding(padding, padding, padding, padding);
                tabView = tabTitleView;
            }

            if (distributeEvenly) {
                // Zero width with weight 1 splits the strip's width equally; for example, 4 tabs
                // across a 1080px strip get 270px each.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                lp.weight = 1;
                tabView.setLayoutParams(lp);
            }

            // A custom layout without tabViewTextViewId gives a null title view; that tab shows no
            // title but still responds to clicks.
            if (tabTitleView != null) {
                tabTitleView.setText(adapter.getPageTitle(i));
            }

            // Copied to a final local because the anonymous listener captures it, while i keeps
            // changing.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });

            tabStrip.addView(tabView);
            // Only the current page's tab starts selected, so selector states in the tab layout
            // can mark it.
            tabView.setSelected(i == viewPager.getCurrentItem());
        }
        // Places the indicator under the current page at once, with no offset, without waiting for
        // a pager event.
        tabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Brings the current page's tab into view when the strip is attached.
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls so that the tab (moved on by positionOffset pixels) sits titleOffset from the left
     * edge, leaving the previous tab partly visible.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        // Ignores indexes with no tab, for example any page while the strip is empty.
        if (tabIndex < 0 || tabIndex >= tabStrip.getChildCount()) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        int targetScrollX = selectedChild.getLeft() + positionOffset;
        // Tab 0 at rest scrolls to 0 instead of a negative position; any other target is pulled
        // back by titleOffset, so a tab whose left edge is at 400px, with a 48px offset, scrolls
        // to 352.
        if (tabIndex > 0 || positionOffset > 0) {
            targetScrollX -= titleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 0, which equals SCROLL_STATE_IDLE, until the pager reports a state.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            // Events for pages with no tab leave the strip alone but still reach the outside
            // listener.
            if (position >= 0 && position < tabStripChildCount) {
                tabStrip.onViewPagerPageChanged(position, positionOffset);

                View selectedTitle = tabStrip.getChildAt(position);
                // Turns the fraction into pixels of the current tab's width; an offset of 0.5 on a
                // 200px tab scrolls 100px further.
                scrollToTab(position, (int) (positionOffset * selectedTitle.getWidth()));
            }

            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored so onPageSelected can tell whether a drag is moving the indicator already.
            scrollState = state;

            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Without a drag (a tapped tab or setCurrentItem) onPageScrolled may not arrive, so
            // the indicator jumps here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Every tab is updated, so only the new page's tab stays selected, whether or not a
            // drag is in progress.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }

            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * Row of tab views that draws the indicator under the selected tab, moved by the scroll offset
     * towards the next one.
     */
    private static class TabStrip extends LinearLayout {
        private static final int INDICATOR_THICKNESS_DIPS = 3;

        /**
         * Indicator height in pixels, converted once from 3dp.
         */
        private final int indicatorThickness;
        private final Paint indicatorPaint = new Paint();
        /**
         * Used in turn by tab index; until setSelectedIndicatorColors is called, it holds one
         * colour from resources.
         */
        private int[] indicatorColors;

        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this call the indicator would never be
            // drawn.
            setWillNotDraw(false);
            indicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
            indicatorColors = new int[] { getResources().getColor(R.color.tab_selected_strip) };
        }

        void setSelectedIndicatorColors(int... colors) {
            indicatorColors = colors;
            invalidate();
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int childCount = getChildCount();
            // Nothing is drawn with no tabs, a selection past the last tab or no colours; the
            // colour check also keeps the modulo below from dividing by zero.
            if (childCount == 0 || selectedPosition >= childCount
                    || indicatorColors == null || indicatorColors.length == 0) {
                return;
            }

            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();

            // Between pages, both edges blend linearly towards the next tab. For example, offset
            // 0.25 from a tab at 0 to 200 towards one at 200 to 360 gives left 50 and right 240.
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                View nextTitle = getChildAt(selectedPosition + 1);
                left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
            }

            // The colour follows selectedPosition alone and is not blended, so it changes in one
            // step when the pager's position passes to the next page.
            indicatorPaint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
            int height = getHeight();
            // The bar sits on the strip's bottom edge, indicatorThickness pixels high.
            canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
        }
    }
}
