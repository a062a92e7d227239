/*
 * Shows a three-page swipeable guide with a dot indicator and a close button that appears only on
 * the last page. onActivityCreated fills the page list, gives it with the R.array.title_list
 * titles to TabFragmentAdapter under the child fragment manager, and attaches the indicator. A
 * page-change listener set through the indicator toggles the close button. The button reports
 * close_guide_event to the host through getCallbacks().
 */
package net.ib.autalk.ui.channel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

import net.ib.autalk.R;
import net.ib.autalk.adapter.TabFragmentAdapter;
import net.ib.autalk.fragment.ProgressFragment;
import net.ib.autalk.fragmentevent.Event;

public class GuideFragment extends ProgressFragment {
    private static final String TAG = GuideFragment.class.getSimpleName();

    private ViewPager pager;
    private TabFragmentAdapter pagerAdapter;
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>(3);

    public static GuideFragment newInstance() {
        return new GuideFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.e(TAG, "onActivityCreated savedInstanceState = " + savedInstanceState);
        // Cleared first so a repeated onActivityCreated on the same instance does not append a
        // second set of pages.
        fragments.clear();
        fragments.add(GuideSub1Fragment.newInstance());
        fragments.add(GuideSub2Fragment.newInstance());
        fragments.add(GuideSub3Fragment.newInstance());

        pager = (ViewPager)getView().findViewById(R.id.pager);

        final TextView closeButton = (TextView)getView().findViewById(R.id.close_btn);
        // Hidden at start because the pager opens on page 0 and no page-selected event fires for
        // the initial page.
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCallbacks().onFragmentEvent(Event.close_guide_event,null);
            }
        });

        CircleIndicator indicator = (CircleIndicator)getView().findViewById(R.id.indicator);
        // Pages are children of this fragment, so the child fragment manager ties their lifecycle
        // to the guide.
        pagerAdapter = new TabFragmentAdapter(getChildFragmentManager(), fragments, getResources().getStringArray(R.array.title_list));
        pager.setAdapter(pagerAdapter);

        indicator.setViewPager(pager);
        // Registered on the indicator, which has taken over the pager's page-change events after
        // setViewPager.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // This method will be invoked when the current page is scrolled
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Called when a new page becomes selected.
            @Override
            public void onPageSelected(int position) {
                // Index 2 is the last of the three pages added above; only there is the close
                // button visible and clickable.
                if (position == 2){
                    closeButton.setClickable(true);
                    closeButton.setVisibility(View.VISIBLE);
                }
                else{
                    closeButton.setClickable(false);
                    closeButton.setVisibility(View.GONE);
                }
            }

            // Called when the scroll state changes:
            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide_layout, container, false);
    }
}
