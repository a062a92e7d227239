/*
 * Caches the child views of one member row, so MemberListAdapter.getView looks them up once per
 * inflated view and reuses them through its tag. The buddy-request callbacks also update the
 * button views through this holder.
 */
package net.ib.autalk.ui.channel;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Holder pattern for regular cells.
 */
public class MemberListViewHolder {
  public CheckBox checkBox;
  public ImageView thumb, ownerBadge;
  public TextView subjectText, subText, actionButton;
  public ProgressBar progressBar;
  public View actionLayout;
  final MemberListAdapter adapter;

  public MemberListViewHolder(MemberListAdapter adapter) {
    this.adapter = adapter;
  }
}
