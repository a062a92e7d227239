/*
 * Supplies the cells of FriendInfoFragment's mutual-friend grid, each showing a friend's thumbnail
 * and name from hlistview_row. The constructor receives the fragment's members list, and the item
 * methods also read host.members. Counts and positions therefore agree as long as that list is
 * refilled in place.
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

public class MemberAdapter extends ArrayAdapter<Friend>
{

    final FriendInfoFragment host;
    private LayoutInflater inflater;

    public MemberAdapter(FriendInfoFragment fragment, Context context, List members)
    {
        super(context, R.layout.hlistview_row, members);
        host = fragment;
        inflater = LayoutInflater.from(context);
    }

    public long getItemId(int position)
    {
        // Ids are the Friend's hashCode, so friends that compare equal share an id.
        return host.members.get(position).hashCode();
    }

    public int getItemViewType(int position)
    {
        return host.members.get(position).getViewType();
    }

    public android.view.View getView(int position, View convertView, ViewGroup parent)
    {
        net.ib.autalk.ui.channel.MemberViewHolder holder;
        if(convertView != null)
        {
            // A recycled cell already carries its holder as its tag, so inflating and the view
            // lookups happen once per cell.
            holder = (net.ib.autalk.ui.channel.MemberViewHolder)convertView.getTag();
        } else
        {
            // Passing parent with false takes layout params from the grid without attaching the
            // view yet.
            convertView = inflater.inflate(R.layout.hlistview_row, parent, false);
            holder = new net.ib.autalk.ui.channel.MemberViewHolder(this);
            holder.imageView = (ImageView)convertView.findViewById(R.id.image);
            holder.textView = (TextView)convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        }
        Friend friend = host.members.get(position);
        holder.textView.setText(friend.getName());
        // A null or empty thumbnail sets the placeholder directly, which clears a recycled cell.
        // Otherwise Volley shows the same placeholder while loading and on error.
        // The cell's earlier member's picture, if still loading, must not land on this member's cell.
        if(holder.imageRequest != null)
            holder.imageRequest.cancelRequest();
        // The returned container is kept on the holder so the next bind of this cell can cancel
        // it.
        if(!TextUtils.isEmpty(friend.getThumbnail()))
            holder.imageRequest = VolleyManager.getImageLoader(getContext()).get(friend.getThumbnail(), ImageLoader.getImageListener(holder.imageView, R.drawable.img_single, R.drawable.img_single));
        else
            holder.imageView.setImageResource(R.drawable.img_single);
        return convertView;
    }

}
