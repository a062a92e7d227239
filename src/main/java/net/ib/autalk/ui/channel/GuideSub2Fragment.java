/*
 * Inflates the second guide page's layout and adds no logic. GuideFragment creates it through
 * newInstance as page 1 of its ViewPager, and the lifecycle overrides only call through to
 * ProgressFragment.
 */
package net.ib.autalk.ui.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.ib.autalk.R;
import net.ib.autalk.fragment.ProgressFragment;

public class GuideSub2Fragment extends ProgressFragment {
    private static final String TAG = GuideSub2Fragment.class.getSimpleName();

    public static GuideSub2Fragment newInstance() {
        return new GuideSub2Fragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide_sub2_layout, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
