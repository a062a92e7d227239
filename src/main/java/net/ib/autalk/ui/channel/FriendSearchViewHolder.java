/*
 * Looks up a friend-search row's views once, at construction, so FriendSearchAdapter.bindItem can
 * set them directly on every bind. A field is null where the inflated layout lacks that id, which
 * can happen for the more and search rows; the adapter never reads these fields for those view
 * types.
 */
package net.ib.autalk.ui.channel;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.ib.autalk.R;

public class FriendSearchViewHolder extends RecyclerView.ViewHolder {

	final FriendSearchAdapter adapter;
	public ImageView thumbnail;
	public TextView subjectText;
	public TextView buttonTitle;
	public TextView subText;
	public LinearLayout actionButton;
	public ProgressBar progressBar;
	public View actionLayout;

	public FriendSearchViewHolder(FriendSearchAdapter adapter, View itemView) {
		super(itemView);
		this.adapter = adapter;
		thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumb);
		subjectText = (TextView) itemView.findViewById(R.id.tv_subject);
		buttonTitle = (TextView) itemView.findViewById(R.id.btn_title);
		subText = (TextView) itemView.findViewById(R.id.tv_sub);
		// The action button is a LinearLayout, not a Button. bindItem swaps it with progressBar so
		// only one of them shows while a request runs.
		actionButton = (LinearLayout) itemView.findViewById(R.id.onoff_btn);
		progressBar = (ProgressBar) itemView.findViewById(R.id.onoff_progress);
		actionLayout = itemView.findViewById(R.id.onoff_layout);
	}

}
