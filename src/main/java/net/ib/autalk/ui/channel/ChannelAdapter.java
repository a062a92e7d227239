/*
 * Binds ChannelSearchFragment's channels list to RecyclerView rows, reading the list straight from
 * the fragment for counts, view types and ids. Each item's view type picks one of three layouts:
 * 100 for the 'more' row, 200 for the search row and any other value for a channel row. Creating
 * the search row also wires its input box into the fragment, so keyboard search actions call
 * fragment.search. Only channel rows get the click and long-click listeners passed in, and only
 * channel rows are filled in by bindChannel.
 */
package net.ib.autalk.ui.channel;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import net.ib.autalk.R;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.Channel;
import net.ib.autalk.log.Logger;

/**
 * channel 목록을 표시한다.
 */
public class ChannelAdapter extends RecyclerView.Adapter {

    /**
     * Owner of the channels list. The adapter keeps no copy, so the fragment must call a notify
     * method after each change.
     */
    final ChannelSearchFragment fragment;
    View.OnClickListener itemClickListener;
    View.OnLongClickListener itemLongClickListener;

    public ChannelAdapter(ChannelSearchFragment fragment, View.OnClickListener listener, View.OnLongClickListener longListener) {
        this.fragment = fragment;
        // item ids are stable (see getItemId(int))
        setHasStableIds(true);
        itemClickListener = listener;
        itemLongClickListener = longListener;
    }

    @Override
    public int getItemCount() {
        return fragment.channels.size();
    }

    /**
     * The view type comes from the item itself: the fragment sets 100 on moreItem and 200 on
     * searchItem.
     */
    @Override
    public int getItemViewType(int position) {
        return fragment.channels.get(position).getViewType();
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindChannel((ChannelViewHolder) viewHolder, position);
    }

    /**
     * Fills a channel row from the item at position.
     */
    public void bindChannel(ChannelViewHolder holder, int position) {
        // "more" (100) and search (200) rows have nothing to bind
        switch (holder.getItemViewType()) {
            case 100:
            case 200:
                return;
        }

        Channel item = fragment.channels.get(position);
        String text;
        // The row's earlier channel's picture, if still loading, must not land on this channel's row.
        if (holder.thumbRequest != null) {
            holder.thumbRequest.cancelRequest();
        }
        if (!TextUtils.isEmpty(item.getThumbnail())) {
            // The same drawable serves while loading and on error. The returned container is kept
            // so the next bind of this holder can cancel it.
            holder.thumbRequest = VolleyManager.getImageLoader(fragment.getAppContext()).get(item.getThumbnail(), ImageLoader.getImageListener(holder.thumbView, R.drawable.img_group, R.drawable.img_group));
        } else {
            // With no thumbnail URL, the default group image is set directly and replaces whatever
            // the recycled row showed.
            holder.thumbView.setImageResource(R.drawable.img_group);
        }
        holder.subjectView.setText(item.getSubject());
        // Shows the member count followed by the localized users label; the online count below
        // gets the online label the same way.
        text = String.format("%s %s", item.getMembers(), fragment.getString(R.string.users));
        holder.countView.setText(text);
        text = String.format("%s %s", item.getOnlineCount(), fragment.getString(R.string.online));
        holder.onlineView.setText(text);
        // A row without a description hides that view, and a recycled row gets it back when the
        // next channel has one.
        if (TextUtils.isEmpty(item.getDescription())) {
            holder.descriptionView.setVisibility(View.GONE);
        } else {
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionView.setText(item.getDescription());
        }
    }

    @Override
    public long getItemId(int position) {
        // The channel's hashCode is the stable id, so channels with equal hash codes share an id.
        return fragment.channels.get(position).hashCode();
    }

    /**
     * Inflates the layout for viewType and wraps it in a ChannelViewHolder.
     */
    public ChannelViewHolder createHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 100) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_row_layout, parent, false);
        } else if (viewType == 200) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_row_layout, parent, false);
            // The fragment's searchInput points at the box of the most recently created search
            // row, and stays null until one is created.
            fragment.searchInput = (EditText) view.findViewById(R.id.search);
            fragment.searchInput.setHint(R.string.channel_channel_hint);
            // Only the keyboard's search action runs a search; other editor actions are not
            // handled here.
            fragment.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_SEARCH:
                            String input = v.getText().toString();
                            fragment.search(input);
                            handled = true;
                            break;
                    }
                    return handled;
                }
            });
            fragment.searchInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    Logger.debug(ChannelSearchFragment.TAG, "OnKeyListener: " + keyCode + " - " + KeyEvent.KEYCODE_ENTER);
                    boolean handled = false;
                    if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
                        // The key's down and up both come here: one search, on the up.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            Editable input = fragment.searchInput.getText();
                            fragment.search(input.toString());
                        }
                        // Set for both the down and the up event, so these keys are consumed
                        // either way.
                        handled = true;
                    }
                    return handled;
                }
            });
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_channel_listview_row_layout, parent, false);
            // The fragment handles these clicks and maps the view back to its channel by adapter
            // position.
            view.setOnClickListener(itemClickListener);
            view.setOnLongClickListener(itemLongClickListener);
        }
        return new ChannelViewHolder(this, view);
    }
}
