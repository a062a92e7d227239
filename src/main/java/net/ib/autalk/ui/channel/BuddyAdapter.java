/*
 * Supplies the cells for a FriendInfoDialog's friends, each cell an image and a name inflated from
 * hlistview_row. The constructor's list sets the count, but the rows are read from the dialog's
 * friendItems, so both must hold the same entries in the same order.
 */
package net.ib.autalk.ui.channel;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.List;

import net.ib.autalk.R;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.Friend;

public class BuddyAdapter extends ArrayAdapter<Friend>
{
    final FriendInfoDialog host;
    private LayoutInflater inflater;

    public BuddyAdapter(FriendInfoDialog host, Context context, List objects)
    {
        super(context, R.layout.hlistview_row, objects);
        this.host = host;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are the Friend's hashCode, so friends that compare equal share an id.
        return host.friendItems.get(position).hashCode();
    }

    public int getItemViewType(int position)
    {
        return host.friendItems.get(position).getViewType();
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        net.ib.autalk.ui.channel.BuddyViewHolder holder;
        if(convertView != null)
        {
            // A recycled cell already carries its holder as the tag, so inflating and the view
            // lookups are skipped.
            holder = (net.ib.autalk.ui.channel.BuddyViewHolder)convertView.getTag();
        } else
        {
            convertView = inflater.inflate(R.layout.hlistview_row, parent, false);
            holder = new net.ib.autalk.ui.channel.BuddyViewHolder(this);
            holder.imageView = (ImageView)convertView.findViewById(R.id.image);
            holder.textView = (TextView)convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        }
        Friend friend = host.friendItems.get(position);
        holder.textView.setText(friend.getName());
        // With a thumbnail, Volley shows img_single while loading and on error. Without one, the
        // placeholder is set directly so a recycled cell drops its old picture.
        if(!TextUtils.isEmpty(friend.getThumbnail()))
            VolleyManager.getImageLoader(getContext()).get(friend.getThumbnail(), ImageLoader.getImageListener(holder.imageView, R.drawable.img_single, R.drawable.img_single));
        else
            holder.imageView.setImageResource(R.drawable.img_single);
        return convertView;
    }
}
