/*
 * Mutable holder for a layout pass: bounds, size, a running index and view holders, read within
 * the package.
 */
package net.ib.autalk.utils;

import android.support.v7.widget.RecyclerView;

import java.util.List;

public class LayoutState {
    int top;
    int bottom;
    int right;
    int left;
    int width;
    int height;
    int index = 0;
    List<RecyclerView.ViewHolder> items = null;

    protected LayoutState() { }
}
