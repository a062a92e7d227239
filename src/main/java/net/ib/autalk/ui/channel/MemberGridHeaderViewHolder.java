/*
 * Holds the title view of one member grid section header, cached as that header view's tag.
 */
package net.ib.autalk.ui.channel;

import android.widget.TextView;

public class MemberGridHeaderViewHolder {

    final MemberGridAdapter adapter;

    TextView title;

    public MemberGridHeaderViewHolder(MemberGridAdapter adapter) {
        this.adapter = adapter;
    }
}
