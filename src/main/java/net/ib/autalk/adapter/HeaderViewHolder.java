/*
 * Holds a header row view and its android.R.id.text1 TextView, which StickyHeaderAdapter fills
 * with a title.
 */
package net.ib.autalk.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    TextView titleView;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(android.R.id.text1);
    }
}
