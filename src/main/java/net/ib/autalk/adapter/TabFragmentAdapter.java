/*
 * Pages a list of fragments through FragmentStatePagerAdapter, with tab titles taken from a
 * parallel array.
 */
package net.ib.autalk.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

public class TabFragmentAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = TabFragmentAdapter.class.getSimpleName();

    private ArrayList<Fragment> fragments;
    private String[] titles;

    public TabFragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragments, String[] titles) {
        super(fm);
        // The list is held by reference, so a caller's edits take effect on the pager's next
        // notifyDataSetChanged.
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        // Counts 0 when no list was given.
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // Fragments removed from the list return POSITION_NONE, so the pager drops their pages on
        // refresh.
        return fragments.contains(object) ?
                PagerAdapter.POSITION_UNCHANGED : PagerAdapter.POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        try {
            // A missing array or an out-of-range position gives an empty title.
            if(titles != null) return titles[position];
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    @Override
    public float getPageWidth(int position) {
        // Each page fills the whole pager width.
        return 1f;
    }
}
