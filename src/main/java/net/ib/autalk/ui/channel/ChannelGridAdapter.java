/*
 * Binds channel rows from a database cursor into grid cells that share the member grid's row
 * layout. newView inflates a row and caches its child views in a ChannelGridViewHolder stored as
 * the view's tag. bindView then turns the cursor's current row into a ChannelItem and fills in the
 * thumbnail, the subject and how long ago the last talk was, using the owning fragment's app
 * context for image loading and time formatting.
 */
package net.ib.autalk.ui.channel;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.Date;

import net.ib.autalk.R;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model2.ChannelItem;
import net.ib.autalk.utils.AppUtils;

public class ChannelGridAdapter extends CursorAdapter {

    final ChannelGridFragment owner;
    private LayoutInflater inflater;

    public ChannelGridAdapter(ChannelGridFragment fragment, Context context, Cursor cursor) {
        // Passing true turns on CursorAdapter auto-requery, so the cursor is re-queried when its
        // content changes.
        super(context, cursor, true);
        this.owner = fragment;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Relies on newView having stored a ChannelGridViewHolder as the tag. Any other view here fails
        // the cast.
        ChannelGridViewHolder viewHolder = (ChannelGridViewHolder) view.getTag();
        // CursorAdapter has already moved the cursor to this cell's position, so fromCursor reads
        // the matching row.
        ChannelItem item = ChannelItem.fromCursor(cursor);

        // The owner badge and the on/off controls are part of the shared row layout but are not
        // used for channels, so each bind hides them.
        viewHolder.owner.setVisibility(View.GONE);
        viewHolder.onoffLayout.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(item.thumb)) {
            VolleyManager.getImageLoader(owner.getAppContext()).get(item.thumb, ImageLoader.getImageListener(viewHolder.thumb, R.drawable.img_empty, R.drawable.img_empty));
        } else {
            viewHolder.thumb.setImageResource(R.drawable.img_empty);
        }

        viewHolder.subject.setText(item.subject);

        // lastTalkTime is in seconds and is scaled to milliseconds to match the current clock, so
        // 1500 becomes 1500000. Zero or a negative value hides the line.
        long value = item.lastTalkTime;
        if (value > 0l) {
            viewHolder.sub.setVisibility(View.VISIBLE);
            viewHolder.sub.setText(AppUtils.getTimeAgo(owner.getAppContext(), new Date().getTime(),
                    value * 1000));
        } else {
            viewHolder.sub.setVisibility(View.GONE);
        }
    }
    @Override
    public long getItemId(int position) {
        // Ids are list positions, not row ids from the cursor.
        return position;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.ch_members_gridview_row_layout, parent, false);
        ChannelGridViewHolder holder = new ChannelGridViewHolder(this);
        holder.thumb = (ImageView) view.findViewById(R.id.iv_thumb);
        holder.subject = (TextView) view.findViewById(R.id.tv_subject);
        holder.sub = (TextView) view.findViewById(R.id.tv_sub);
        holder.onoffButton = (TextView) view.findViewById(R.id.onoff_btn);
        holder.onoffProgress = (ProgressBar) view.findViewById(R.id.onoff_progress);
        holder.onoffLayout = view.findViewById(R.id.onoff_layout);
        holder.owner = (ImageView) view.findViewById(R.id.iv_owner);
        view.setTag(holder);
        return view;
    }
}
