package net.ib.autalk.ui.channel;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.ib.autalk.R;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model2.FriendItem;
import net.ib.autalk.utils.AppUtils;

/**
 * Check box rows over host.friends, one to one. The checked friends are kept by id, in the order
 * they were checked.
 */
public class InviteFriendAdapter extends RecyclerView.Adapter {

    final InviteFriendFragment host;

    List<String> selectedIds = new ArrayList<>();

    public InviteFriendAdapter(InviteFriendFragment fragment) {
        this.host = fragment;
    }

    @Override
    public int getItemCount() {
        return host.friends.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.invite_friends_listview_row_layout, parent, false);
        return new InviteFriendViewHolder(this, v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((InviteFriendViewHolder) holder, position);
    }

    public void bindItem(InviteFriendViewHolder holder, int position) {
        final FriendItem friend = host.friends.get(position);

        // A recycled check box keeps its earlier state, so it is set from the selection. A click
        // listener rather than a checked-change listener, so this setChecked changes nothing.
        holder.checkBox.setChecked(selectedIds.contains(friend.id));
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((CheckBox) view).isChecked()) {
                    if (!selectedIds.contains(friend.id)) {
                        selectedIds.add(friend.id);
                    }
                } else {
                    selectedIds.remove(friend.id);
                }
                host.onSelectionChanged();
            }
        });

        if (!TextUtils.isEmpty(friend.thumb)) {
            VolleyManager.getImageLoader(host.getContext()).get(friend.thumb,
                    ImageLoader.getImageListener(holder.thumbnail, R.drawable.img_single, R.drawable.img_single));
        } else {
            holder.thumbnail.setImageResource(R.drawable.img_single);
        }
        holder.subject.setText(friend.name);

        // lastTalk is in seconds; a friend never talked to shows no second line.
        if (friend.lastTalk > 0L) {
            holder.summary.setVisibility(View.VISIBLE);
            holder.summary.setText(AppUtils.getTimeAgo(host.getContext(), new Date().getTime(), friend.lastTalk * 1000));
        } else {
            holder.summary.setVisibility(View.GONE);
        }
    }

    /**
     * The invite parameter, in chKick's format: ids F1002 and F1006 give "[F1002,F1006]".
     */
    public String getSelectedIds() {
        return "[" + TextUtils.join(",", selectedIds) + "]";
    }

    public boolean hasSelection() {
        return !selectedIds.isEmpty();
    }

    public void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }
}
