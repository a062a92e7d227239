/*
 * Inflates the third and last guide page's layout and adds no logic. GuideFragment creates it as
 * page 2, the page where its close button becomes visible, and the overrides only call through to
 * ProgressFragment.
 */
package net.ib.autalk.ui.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.ib.autalk.R;
import net.ib.autalk.fragment.ProgressFragment;

public class GuideSub3Fragment extends ProgressFragment {
    private static final String TAG = GuideSub3Fragment.class.getSimpleName();

    public static GuideSub3Fragment newInstance() {
        return new GuideSub3Fragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide_sub3_layout, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
