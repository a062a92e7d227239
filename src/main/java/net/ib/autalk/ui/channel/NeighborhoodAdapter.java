/*
 * Binds channel rows from a cursor into a RecyclerView list, and sends its clicks, long presses
 * and status calls back to the owning NeighborhoodFragment. createRowHolder inflates each row and
 * routes taps to the fragment. bindRow turns the cursor row into a ChannelItem, fills the views
 * and wires the on/off button. A toggle posts through the fragment. On success it writes the
 * flipped receive flag to the content provider and asks the fragment to reload, which brings a
 * fresh cursor and a rebind.
 */
package net.ib.autalk.ui.channel;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

import net.ib.autalk.R;
import net.ib.autalk.adapter.CursorRecyclerAdapter;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.ActionResponse;
import net.ib.autalk.model2.ChannelItem;
import net.ib.autalk.utils.AppUtils;

public class NeighborhoodAdapter extends CursorRecyclerAdapter {
    final NeighborhoodFragment fragment;

    public NeighborhoodAdapter(NeighborhoodFragment fragment, Cursor c) {
        super(c);
        this.fragment = fragment;

        // Declares item ids stable, so RecyclerView may keep row views matched by id when the
        // cursor is swapped.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, Cursor cursor, int position) {
        bindRow((NeighborhoodViewHolder)holder, cursor, position);
    }

    public void bindRow(final NeighborhoodViewHolder holder, Cursor cursor, int position) {
        final ChannelItem item = ChannelItem.fromCursor(cursor);

        // Holders are recycled, so each bind resets the spinner, button and animation before the
        // per-row state is applied.
        holder.progressBar.setVisibility(View.GONE);
        holder.onOffButton.setVisibility(View.VISIBLE);
        holder.animView.setVisibility(View.GONE);

        holder.onOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.onOffButton.setVisibility(View.GONE);
                // The requested state is the opposite of the current one: receive false sends
                // "ON", and receive true sends "OFF".
                fragment.requestChannelStatus(item.id, !item.receive ? "ON" : "OFF", new com.android.volley.Response.Listener<ActionResponse>() {
                    @Override
                    public void onResponse(ActionResponse response) {
                        if(response.isSuccess()) {
                            // The flag is flipped on the item captured at bind time and stored by
                            // its cid; the reload then rebinds the row with the new selected
                            // state.
                            item.receive = !item.receive;
                            fragment.getAppContext().getContentResolver().update(fragment.getContentUri(),
                                    item.toContentValues(), "cid=?", new String[] { item.id });
                            fragment.loadChannels();
                        } else {
                            AppUtils.showToast(fragment.getAppContext(), response.getErrorMessage());
                        }
                        // The button comes back whether the server accepted the change or not.
                        holder.onOffButton.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });

        // Rows with subType 1 show a distance line without an icon; all other rows show the mic
        // icon and how long ago the last talk was.
        if(item.subType == 1) {
            holder.timeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            String distance = String.format("%s : %s", fragment.getString(R.string.distance), item.distance);
            holder.timeView.setText(distance);
        } else {
            holder.timeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_mike_gray, 0, 0, 0);

            // lastTalkTime is scaled by 1000 to match the millisecond clock from Date, so 90
            // becomes 90000; a value of zero or less clears the text.
            long timestamp = item.lastTalkTime * 1000L;
            if(timestamp > 0) {
                holder.timeView.setText(AppUtils.getTimeAgo(fragment.getAppContext(), new Date().getTime(), timestamp));
            } else {
                holder.timeView.setText(null);
            }
        }
        holder.onOffButton.setSelected(item.receive);

        if (!TextUtils.isEmpty(item.thumb)) {
            // The same placeholder is used while loading and on error, and is set directly when
            // thumb is null or empty.
            VolleyManager.getImageLoader(fragment.getAppContext()).get(item.thumb,
                    com.android.volley.toolbox.ImageLoader.getImageListener(holder.thumbView, R.drawable.img_group, R.drawable.img_group));
        } else {
            holder.thumbView.setImageResource(R.drawable.img_group);
        }

        holder.subjectView.setText(item.subject);
        holder.countView.setText(String.valueOf(item.members));

        // Only the row whose id equals the fragment's selectedId shows the animation; onMessage
        // sets that id and requests a rebind of every row.
        if(!TextUtils.isEmpty(fragment.selectedId) && fragment.selectedId.equals(item.id)) {
            holder.animView.setVisibility(View.VISIBLE);
        } else {
            holder.animView.setVisibility(View.GONE);
        }
    }

    public NeighborhoodViewHolder createRowHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nh_listview_row_layout, parent, false);
        // The fragment gets every row tap and long press, and maps the view back to a cursor
        // position itself.
        view.setOnClickListener(fragment);
        view.setOnLongClickListener(fragment);
        return new NeighborhoodViewHolder(this, view);
    }
}
