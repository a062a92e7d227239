/*
 * Action mode callback that also receives a view through bindView.
 */
package net.ib.autalk.fragment;

import android.view.View;

public interface StickyViewCallback extends android.support.v7.view.ActionMode.Callback {
    public void bindView(View view);
}
