/*
 * Caches the header TextView of a recycled header view, which MemberListAdapter.getHeaderView
 * stores as the view's tag.
 */
package net.ib.autalk.ui.channel;

import android.widget.TextView;

/**
 * Holder pattern for headers.
 */
public class MemberListHeaderViewHolder {
  TextView headerText;
  final MemberListAdapter adapter;

  public MemberListHeaderViewHolder(MemberListAdapter adapter) {
    this.adapter = adapter;
  }
}
