package net.ib.autalk.ui.channel;

import android.widget.TextView;

/**
 * Caches the title view of one section header.
 */
public class HeaderViewHolder2 {

    final MemberGridAdapter adapter;

    TextView title;

    public HeaderViewHolder2(MemberGridAdapter adapter) {
        this.adapter = adapter;
    }
}
