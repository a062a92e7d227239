/*
 * Shows one friend per cursor row in a RecyclerView and routes taps back to FriendListFragment,
 * which owns the cursor, the talking id and the network calls. createRowHolder inflates a row and
 * makes the fragment its click and long-click listener. bindFriendRow then fills the row according
 * to the friend's subtype. For subtype 2 rows it also wires an on/off toggle that calls the
 * fragment's requestBuddyAction, writes the flipped flag to the content provider and reloads the
 * list. The same last-row test drives both the hidden divider and the extra empty view at the
 * list's end.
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
import net.ib.autalk.model.ResultResponse;
import net.ib.autalk.model2.FriendItem;
import net.ib.autalk.utils.AppUtils;

/**
 * Binds FriendContract rows to FriendListViewHolder and sends row clicks and long clicks to the
 * owning fragment.
 */
public class FriendAdapter extends CursorRecyclerAdapter implements com.yqritc.recyclerviewflexibledivider.FlexibleDividerDecoration.VisibilityProvider {
    /**
     * Supplies the click listeners, the cursor and talkingId read during binding, a Context, and
     * the request and reload calls used by the toggle.
     */
    final FriendListFragment owner;

    public FriendAdapter(FriendListFragment owner, Cursor cursor) {
        super(cursor);
        this.owner = owner;

        // Declares stable ids, so each position must map to a fixed per-row id for RecyclerView to
        // match rows across the range updates the fragment posts.
        setHasStableIds(true);

    }

    // creates the row view holder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
        bindFriendRow((FriendListViewHolder)holder, cursor, position);
    }

    // true for the last row once the list holds at least five rows
    @Override
    public boolean shouldHideDivider(int pos, RecyclerView recyclerView) {
        // Worked case: with 5 rows, getItemCount() is 5 and pos 4 hides the divider. With 4 rows,
        // pos 3 fails pos >= 4, so a short list keeps every divider.
        return pos == getItemCount() - 1 && pos >= 4;
    }
    
    public FriendListViewHolder createRowHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.friend_listview_row_layout, parent, false);
        itemView.setOnClickListener(owner);
        itemView.setOnLongClickListener(owner);
        return new FriendListViewHolder(this, itemView);
    }
    
    public void bindFriendRow(final FriendListViewHolder holder, Cursor cursor, int position) {
        // Same test as shouldHideDivider, so the trailing empty view appears on exactly the row
        // whose divider is hidden.
        if(position == getItemCount()-1 && position >= 4) {
            holder.emptyView.setVisibility(View.VISIBLE);
        }
        else {
            holder.emptyView.setVisibility(View.GONE);
        }
        // Reads the row from owner.cursor, the cursor the fragment also hands to replaceCursor in
        // onQueryComplete.
        final FriendItem item = FriendItem.fromCursor(owner.cursor);
        holder.progressBar.setVisibility(View.GONE);
        // The typing/talking animation shows only on a subtype 2 row whose id equals the id last
        // passed to the fragment's onMessage.
        if(!TextUtils.isEmpty(owner.talkingId) && owner.talkingId.equals(item.id) && item.subType == 2) {
            holder.animView.setVisibility(View.VISIBLE);
        }
        else {
            holder.animView.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(item.thumb)) {
            // Volley's ImageLoader listener shows img_single both while loading and on failure, so
            // a recycled row never keeps another friend's picture.
            VolleyManager.getImageLoader(owner.getContext()).get(item.thumb, com.android.volley.toolbox.ImageLoader.getImageListener(holder.thumbView, R.drawable.img_single, R.drawable.img_single));
        }
        else {
            holder.thumbView.setImageResource(R.drawable.img_single);
        }

        switch (item.subType) {
            // Subtype 0 shows the relation text and hides the whole on/off area, so the toggle and
            // request buttons inside it need no change.
            case 0:
                holder.timeView.setVisibility(View.VISIBLE);
                holder.onOffLayout.setVisibility(View.GONE);
                holder.timeView.setText(item.relation);
                holder.timeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                break;
            // Subtype 1 shows the request date and the request button in place of the on/off
            // toggle.
            case 1:
                holder.timeView.setVisibility(View.VISIBLE);
                holder.requestButton.setVisibility(View.VISIBLE);
                holder.onOffButton.setVisibility(View.GONE);
                holder.onOffLayout.setVisibility(View.VISIBLE);
                holder.timeView.setText(item.requestDate);
                holder.timeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                break;
            // Every other subtype, including 2, gets the on/off toggle, whose selected state
            // mirrors item.receive.
            default:
                holder.onOffLayout.setVisibility(View.VISIBLE);
                holder.onOffButton.setVisibility(View.VISIBLE);
                holder.requestButton.setVisibility(View.GONE);
                holder.onOffButton.setSelected(item.receive);

                if(item.lastTalk > 0L) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // lastTalk is in seconds and is scaled to milliseconds to compare with the
                    // current time, e.g. 1,700,000,000 becomes 1,700,000,000,000 ms.
                    holder.timeView.setText(AppUtils.getTimeAgo(owner.getContext(), new Date().getTime(),item.lastTalk*1000));
                    // "R" picks the back arrow, and any other value, including null, picks the
                    // forward arrow.
                    if("R".equals(item.sr)) {
                        holder.timeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_back, 0, 0, 0);
                    }
                    else {
                        holder.timeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_forward, 0, 0, 0);
                    }
                }
                else {
                    holder.timeView.setVisibility(View.GONE);
                }

                // Set on every bind, replacing the listener from the row's previous item, so the
                // toggle always acts on the item now shown.
                holder.onOffButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button is hidden while the request is pending, so a second tap
                        // cannot send another request until a response or error arrives.
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.onOffButton.setVisibility(View.GONE);

                        // Sends "OFF" when receiving is on and "ON" when it is off, so the server
                        // is asked for the opposite of the current state.
                        owner.requestBuddyAction(item.id, item.receive ? "OFF" : "ON", new com.android.volley.Response.Listener<ResultResponse>() {
                                    @Override
                                    public void onResponse(ResultResponse response) {
                                        if(response.isSuccess()) {
                                            // The flag flips only after the server reports
                                            // success, then the flipped values are written to the
                                            // row with the same uid and the list is re-queried.
                                            item.receive = !item.receive;
                                            owner.getContext().getContentResolver().update(owner.getContentUri(), item.toContentValues(), "uid=?", new String[]{item.id});
                                            owner.reloadFriends();
                                        }
                                        else {
                                            AppUtils.showToast(owner.getContext(), response.getErrorMessage());
                                        }
                                        // Runs after both success and failure, so the toggle
                                        // always comes back once a response arrives.
                                        holder.onOffButton.setVisibility(View.VISIBLE);
                                        holder.progressBar.setVisibility(View.GONE);
                                    }
                                },
                                new com.android.volley.Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(com.android.volley.VolleyError error) {
                                        AppUtils.showExceptionToast(owner.getContext(), error);
                                        holder.onOffButton.setVisibility(View.VISIBLE);
                                        holder.progressBar.setVisibility(View.GONE);
                                    }
                                });
                    }
                });
                break;
        }

        holder.onIcon.setVisibility(item.online ? View.VISIBLE : View.GONE);
        holder.subjectView.setText(item.name);
    }
}
