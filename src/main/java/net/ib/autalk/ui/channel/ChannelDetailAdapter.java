/*
 * Binds each channel member (a Friend) to a grid row showing its name and thumbnail. Rows are
 * reused: a new row is inflated once and its views are cached in a ChannelDetailViewHolder kept as
 * the view's tag. Lookups read the owning fragment's items list, the same list given to the
 * constructor, so a refill in the fragment plus notifyDataSetChanged refreshes the grid.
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

public class ChannelDetailAdapter extends ArrayAdapter<Friend> {

  final ChannelDetailFragment fragment;
  private LayoutInflater inflater;

  public ChannelDetailAdapter(ChannelDetailFragment fragment, Context context,
      List<Friend> objects) {
    super(context, R.layout.hlistview_row, objects);
    this.fragment = fragment;

    inflater = LayoutInflater.from(context);
  }

  @Override
  public long getItemId(int position) {
    // The id is the Friend's hashCode, so it is only as stable and distinct as that hashCode;
    // position must fall inside the fragment's list.
    return fragment.items.get(position).hashCode();
  }

  @Override
  public int getItemViewType(int position) {
    return fragment.items.get(position).getViewType();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ChannelDetailViewHolder holder;

    if (convertView == null) {
      convertView = inflater.inflate(R.layout.hlistview_row, parent, false);

      holder = new ChannelDetailViewHolder(this);
      holder.thumbnail = (ImageView) convertView.findViewById(R.id.image);
      holder.title = (TextView) convertView.findViewById(R.id.text);

      convertView.setTag(holder);
    } else {
      holder = (ChannelDetailViewHolder) convertView.getTag();
    }

    final Friend item = fragment.items.get(position);
    holder.title.setText(item.getName());
    // The row's earlier member's picture, if still loading, must not land on this member's row.
    if (holder.thumbnailRequest != null) {
      holder.thumbnailRequest.cancelRequest();
    }
    // With no thumbnail URL the placeholder is set at once. Otherwise the placeholder doubles as
    // the loading and error image, and the returned container is kept so the next bind of this row
    // can cancel it.
    if (!TextUtils.isEmpty(item.getThumbnail())) {
      holder.thumbnailRequest = VolleyManager.getImageLoader(getContext()).get(item.getThumbnail(), ImageLoader.getImageListener(holder.thumbnail,
          R.drawable.img_single, R.drawable.img_single));
    } else {
      holder.thumbnail.setImageResource(R.drawable.img_single);
    }

    return convertView;
  }
}
