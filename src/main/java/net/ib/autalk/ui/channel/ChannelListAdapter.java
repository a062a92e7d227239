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

/**
 * Binds the invited and joined channel rows of ChannelListFragment. Section headers come from the
 * wrapping adapter that the fragment builds in onQueryComplete.
 */
public class ChannelListAdapter extends CursorRecyclerAdapter implements com.yqritc.recyclerviewflexibledivider.FlexibleDividerDecoration.VisibilityProvider {
    final ChannelListFragment fragment;

    public ChannelListAdapter(ChannelListFragment fragment, Cursor cursor) {
        super(cursor);
        this.fragment = fragment;

        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
        bindRow((NeighborhoodViewHolder) holder, cursor, position);
    }

    /**
     * No divider under the last row, nor under a row whose next row starts another header: the
     * subtype when grouped by subtype, else the first letter, as onQueryComplete groups them.
     */
    @Override
    public boolean shouldHideDivider(int pos, RecyclerView recyclerView) {
        Cursor cursor = getCursor();
        if (pos >= getItemCount() - 1 || cursor == null) {
            return true;
        }
        String column = fragment.isSortedBySubtype() ? "subtype" : "first_letter";
        if (!cursor.moveToPosition(pos)) {
            return false;
        }
        String group = cursor.getString(cursor.getColumnIndex(column));
        return cursor.moveToPosition(pos + 1)
                && !TextUtils.equals(group, cursor.getString(cursor.getColumnIndex(column)));
    }

    /**
     * Holders are reused across rows, so the animation and text are set on every bind. Joined rows
     * have the receive toggle of NeighborhoodAdapter; invited rows, not yet in the channel, none.
     */
    public void bindRow(final NeighborhoodViewHolder holder, Cursor cursor, int position) {
        final ChannelItem item = ChannelItem.fromCursor(cursor);

        holder.progressBar.setVisibility(View.GONE);
        holder.onOffButton.setVisibility(item.subType == 0 ? View.GONE : View.VISIBLE);
        holder.onOffButton.setSelected(item.receive);
        holder.onOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.onOffButton.setVisibility(View.GONE);
                fragment.requestChannelStatus(item.id, !item.receive ? "ON" : "OFF", new com.android.volley.Response.Listener<ActionResponse>() {
                    @Override
                    public void onResponse(ActionResponse response) {
                        if (response.isSuccess()) {
                            item.receive = !item.receive;
                            fragment.getContext().getContentResolver().update(fragment.getContentUri(),
                                    item.toContentValues(), "cid=?", new String[] { item.id });
                            fragment.reloadCursor();
                        } else {
                            AppUtils.showToast(fragment.getContext(), response.getErrorMessage());
                        }
                        holder.onOffButton.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });

        // Invited rows (subtype 0) show who invited; joined rows show the time since the last talk.
        if (item.subType == 0) {
            holder.timeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.timeView.setText(item.invitor);
        } else {
            holder.timeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_mike_gray, 0, 0, 0);

            // lastTalkTime is in seconds; zero or a negative value clears the text.
            long timestamp = item.lastTalkTime * 1000L;
            if (timestamp > 0) {
                holder.timeView.setText(AppUtils.getTimeAgo(fragment.getContext(), new Date().getTime(), timestamp));
            } else {
                holder.timeView.setText(null);
            }
        }

        if (!TextUtils.isEmpty(item.thumb)) {
            VolleyManager.getImageLoader(fragment.getContext()).get(item.thumb,
                    com.android.volley.toolbox.ImageLoader.getImageListener(holder.thumbView, R.drawable.img_group, R.drawable.img_group));
        } else {
            holder.thumbView.setImageResource(R.drawable.img_group);
        }

        holder.subjectView.setText(item.subject);
        holder.countView.setText(String.valueOf(item.members));

        // The animation shows only on the talking channel, whose id onMessage put in talkingId.
        if (!TextUtils.isEmpty(fragment.talkingId) && fragment.talkingId.equals(item.id)) {
            holder.animView.setVisibility(View.VISIBLE);
        } else {
            holder.animView.setVisibility(View.GONE);
        }
    }

    public NeighborhoodViewHolder createRowHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nh_listview_row_layout, parent, false);
        view.setOnClickListener(fragment);
        view.setOnLongClickListener(fragment);
        // The holder's adapter field is typed NeighborhoodAdapter and never read, so none is given.
        return new NeighborhoodViewHolder(null, view);
    }
}
