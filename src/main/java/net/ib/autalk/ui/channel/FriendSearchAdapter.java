/*
 * Shows friend-search results from the host fragment's buddies list in a RecyclerView, and each
 * Friend supplies its own row type. createItemHolder inflates one of three layouts. A "more" row.
 * A search row, whose EditText is handed to the host and wired so the IME search action or the
 * Enter or Search key calls host.search. A friend row, whose clicks go to the host. bindItem fills
 * friend rows, styling the action button by relation code, and on a tap calls host.requestBuddy
 * and updates the same holder when the response arrives. The adapter reads host.buddies on every
 * call, so the host must notify it after changing that list.
 */
package net.ib.autalk.ui.channel;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;

import net.ib.autalk.R;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.Friend;
import net.ib.autalk.model.ResultResponse;
import net.ib.autalk.log.Logger;
import net.ib.autalk.utils.AppUtils;

public class FriendSearchAdapter extends RecyclerView.Adapter {

	final BuddySearchFragment host;

	/**
	 * Stable ids are turned on here, so getItemId must give the same Friend the same id across
	 * binds; it uses the Friend's hashCode.
	 */
	public FriendSearchAdapter(BuddySearchFragment fragment) {
		this.host = fragment;
		setHasStableIds(true);
	}

	@Override
	public int getItemCount() {
		// Count and contents are read straight from host.buddies; the adapter keeps no copy.
		return host.buddies.size();
	}

	@Override
	public int getItemViewType(int position) {
		// 100 and 200 are the special rows handled in createItemHolder and bindItem; any other
		// value gets a friend row.
		return host.buddies.get(position).getViewType();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds for every view type because createItemHolder returns a FriendSearchViewHolder
		// even for the more and search rows.
		bindItem((FriendSearchViewHolder) holder, position);
	}

	public void bindItem(final FriendSearchViewHolder holder, int position) {
		// view types 100 ("more" row) and 200 (search row) carry no friend data
		if (holder.getItemViewType() == 100 || holder.getItemViewType() == 200) {
			return;
		}
		final Friend friend = host.buddies.get(position);

		// Holders are recycled, so a spinner left visible by an earlier row's request is hidden
		// before this row is drawn.
		holder.progressBar.setVisibility(View.GONE);

		// "F" rows hide the button. Every other branch resets its background, text, enabled state
		// and listener, so nothing carries over from a recycled row.
		if ("F".equals(friend.getRelation())) {
			holder.actionButton.setVisibility(View.GONE);
		} else if ("R".equals(friend.getRelation())) {
			holder.actionButton.setVisibility(View.VISIBLE);

			holder.actionButton.setBackgroundResource(R.drawable.btn_green_selector);
			holder.buttonTitle.setTextColor(host.getResources().getColor(R.color.white_text));
			holder.buttonTitle.setText(R.string.accept);
			holder.actionButton.setEnabled(true);
			holder.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.actionButton.setVisibility(View.GONE);
					// The spinner replaces the button while the request runs. On success the
					// button stays hidden; on failure it comes back and the error message is
					// toasted.
					host.requestBuddy(friend.getId(), "R", new Response.Listener<ResultResponse>() {
						@Override
						public void onResponse(final ResultResponse response) {
							if (response.isSuccess()) {
								holder.actionButton.setVisibility(View.GONE);
							} else {
								holder.actionButton.setVisibility(View.VISIBLE);
								AppUtils.showToast(host.getAppContext(), response.getErrorMessage());
							}
							holder.progressBar.setVisibility(View.GONE);
						}
					});
				}
			});

		} else if ("W".equals(friend.getRelation())) {
			holder.actionButton.setVisibility(View.VISIBLE);
			holder.actionButton.setBackgroundResource(R.drawable.btn_green_line_selector);
			holder.actionButton.setEnabled(false);
			holder.buttonTitle.setTextColor(host.getResources().getColor(R.color.textcolor_003654));
			holder.buttonTitle.setText(R.string.requested);
			// The listener is cleared so a recycled holder keeps no click handler from an earlier
			// request row.
			holder.actionButton.setOnClickListener(null);
			holder.actionButton.setEnabled(false);

		} else {
			holder.actionButton.setVisibility(View.VISIBLE);

			holder.actionButton.setBackgroundResource(R.drawable.btn_green_selector);
			holder.buttonTitle.setTextColor(host.getResources().getColor(R.color.white_text));
			holder.buttonTitle.setText(R.string.request);
			holder.actionButton.setEnabled(true);
			holder.actionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.actionButton.setVisibility(View.GONE);
					// On success the row switches in place to the disabled "requested" look used
					// by the "W" branch; on failure it keeps the request button. Either way the
					// spinner is hidden and the button shown again.
					host.requestBuddy(friend.getId(), "R", new Response.Listener<ResultResponse>() {

						@Override
						public void onResponse(final ResultResponse response) {
							if (response.isSuccess()) {
								holder.actionButton.setBackgroundResource(R.drawable.btn_green_line_selector);
								holder.actionButton.setEnabled(false);
								holder.buttonTitle.setText(R.string.requested);
								holder.buttonTitle.setTextColor(host.getResources().getColor(R.color.textcolor_003654));
								holder.buttonTitle.setEnabled(false);
								holder.actionButton.setOnClickListener(null);
							} else {
								Toast.makeText(host.getAppContext(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
							}

							holder.progressBar.setVisibility(View.GONE);
							holder.actionButton.setVisibility(View.VISIBLE);
						}
					});
				}
			});

		}

		// With a thumbnail URL, img_single is shown while loading and on error; an empty or null
		// URL sets it directly.
		if (!TextUtils.isEmpty(friend.getThumbnail())) {
			VolleyManager.getImageLoader(host.getAppContext()).get(friend.getThumbnail(),
					ImageLoader.getImageListener(holder.thumbnail, R.drawable.img_single, R.drawable.img_single));
		} else {
			holder.thumbnail.setImageResource(R.drawable.img_single);
		}
		holder.subjectText.setText(friend.getName());
		holder.subText.setText(friend.getLocation());

	}

	@Override
	public long getItemId(int position) {
		return host.buddies.get(position).hashCode();
	}

	public FriendSearchViewHolder createItemHolder(ViewGroup parent, int viewType) {
		final View v;
		if (viewType == 100) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_row_layout, parent, false);
		} else if (viewType == 200) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_row_layout, parent, false);

			// Each new search-row holder replaces host.searchInput, so the host holds the most
			// recently created EditText.
			host.searchInput = (EditText) v.findViewById(R.id.search);
			host.searchInput.setHint(R.string.friend_search_hint);
			host.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;

					switch (actionId) {
					// Only the IME search action is consumed; other actions return false and get
					// default handling.
					case EditorInfo.IME_ACTION_SEARCH:
						String query = v.getText().toString();
						host.search(query);
						handled = true;
						break;
					}
					return handled;
				}
			});
			host.searchInput.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					Logger.debug(BuddySearchFragment.TAG, "OnKeyListener: " + keyCode + " - " + KeyEvent.KEYCODE_ENTER);
					boolean handled = false;
					// Either key code triggers a search, whatever the event's action.
					if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
						host.search(host.searchInput.getText().toString());
						handled = true;
					}
					return handled;
				}
			});
		} else {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_friends_listview_row_layout, parent, false);
			// Only friend rows forward clicks to the host.
			v.setOnClickListener(host);
		}
		// All three types share FriendSearchViewHolder; for more and search rows its view fields
		// go untouched because bindItem returns before using them.
		return new FriendSearchViewHolder(this, v);
	}

}
