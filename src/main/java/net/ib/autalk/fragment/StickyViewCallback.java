package net.ib.autalk.fragment;

import android.view.View;

public interface StickyViewCallback extends android.support.v7.b.b_2 {
    public void bindView(View view);
}
