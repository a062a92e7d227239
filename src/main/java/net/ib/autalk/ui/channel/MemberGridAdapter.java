/*
 * Fills a sticky-header grid with channel members from MembersFragment, grouped under section
 * headers by each member's item type. getView and getHeaderView read the fragment's members list,
 * which is the same list given to the constructor. The fragment therefore refreshes the grid by
 * changing that list and calling notifyDataSetChanged. Each cell shows the member's thumbnail, or
 * a randomly coloured placeholder when there is none, along with the name and how long ago the
 * member last talked. Each header shows the sectionTitles entry at the index given by the item
 * type.
 */
package net.ib.autalk.ui.channel;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleArrayAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import net.ib.autalk.R;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.Friend;
import net.ib.autalk.utils.AppUtils;

public class MemberGridAdapter extends StickyGridHeadersSimpleArrayAdapter<Friend> {

    final MembersFragment fragment;

    private LayoutInflater inflater;

    private Random random;

    public MemberGridAdapter(MembersFragment membersFragment,
                             Context context, ArrayList<Friend> items) {
        super(context, items, R.layout.grid_item_header,
                R.layout.ch_members_gridview_row_layout);
        this.fragment = membersFragment;
        this.inflater = LayoutInflater.from(context);
        this.random = new Random();
    }

    @Override
    public long getHeaderId(int index) {
        // Members with equal types get equal header ids. A type forms one section only while its
        // members sit next to each other, which the fragment's online-then-offline order provides.
        return getItemViewType(index);
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {
        MemberGridHeaderViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.grid_item_header2, parent, false);
            viewHolder = new MemberGridHeaderViewHolder(this);
            viewHolder.title = (TextView) view.findViewById(android.R.id.text1);
            viewHolder.title.setBackgroundResource(R.color.color_opacity20_black);
            view.setTag(viewHolder);
        } else {
            viewHolder = (MemberGridHeaderViewHolder) view.getTag();
        }
        // The item type is used as an index into sectionTitles, which the fragment fills with the
        // online title and then the offline title. The type must therefore fall inside that list,
        // or get throws.
        viewHolder.title.setText(this.fragment.sectionTitles.get(getItemViewType(position)));
        return view;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever the members list changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        Friend item = this.fragment.members.get(position);
        // The type comes from the member itself and also drives header grouping through
        // getHeaderId.
        return item.getItemType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberGridViewHolder holder = null;
        // A null convertView means there is no cell to recycle, so the shared row layout is
        // inflated and its children are cached in a holder tag. Otherwise the cached holder is
        // reused.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.ch_members_gridview_row_layout, parent, false);
            holder = new MemberGridViewHolder(this);
            holder.thumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
            holder.subject = (TextView) convertView.findViewById(R.id.tv_subject);
            holder.sub = (TextView) convertView.findViewById(R.id.tv_sub);
            holder.onoffButton = (TextView) convertView.findViewById(R.id.onoff_btn);
            holder.onoffProgress = (ProgressBar) convertView.findViewById(R.id.onoff_progress);
            holder.onoffLayout = convertView.findViewById(R.id.onoff_layout);
            holder.owner = (ImageView) convertView.findViewById(R.id.iv_owner);
            convertView.setTag(holder);
        } else {
            holder = (MemberGridViewHolder) convertView.getTag();
        }
        Friend item = this.fragment.members.get(position);
        // The owner badge and the on/off controls are not used for members. They are hidden on
        // every bind, which also covers recycled cells.
        holder.owner.setVisibility(View.GONE);
        holder.onoffLayout.setVisibility(View.GONE);

        // The cell's earlier member's picture, if still loading, must not land on this member's cell.
        if (holder.thumbRequest != null) {
            holder.thumbRequest.cancelRequest();
        }
        if (!TextUtils.isEmpty(item.getThumbnail())) {
            // The returned container is kept so that the next bind of this cell can cancel it.
            holder.thumbRequest = VolleyManager.getImageLoader(fragment.getAppContext()).get(item.getThumbnail(), ImageLoader.getImageListener(holder.thumb, R.drawable.img_empty, R.drawable.img_empty));
        } else {
            // no thumbnail: pick a random colored placeholder
            int thumbRes;
            // nextInt(5) yields 0 to 4, and 4 falls through to the red default. A colour is drawn
            // anew on every bind, so the same member may show a different colour after scrolling
            // back.
            switch (this.random.nextInt(5)) {
                case 0:
                    thumbRes = R.drawable.bt_friends_green;
                    break;
                case 1:

                    thumbRes = R.drawable.bt_friends_blue;
                    break;
                case 2:
                    thumbRes = R.drawable.bt_friends_pink;
                    break;
                case 3:
                    thumbRes = R.drawable.bt_friends_purple;
                    break;
                default:
                    thumbRes = R.drawable.bt_friends_red;
            }
            holder.thumb.setBackgroundResource(thumbRes);
            // A recycled cell drops the earlier member's photo, which would cover the colour.
            holder.thumb.setImageDrawable(null);
        }

        holder.subject.setText(item.getName());

        // lastTalk is a string of seconds, and Long.valueOf throws NumberFormatException for
        // non-numeric text. For "1500", the time passed on is 1500000 ms.
        String timeStamp = item.getLastTalk();
        if (!TextUtils.isEmpty(timeStamp)) {
            holder.sub.setVisibility(View.VISIBLE);
            holder.sub.setText(AppUtils.getTimeAgo(fragment.getAppContext(), new Date().getTime()
                    , Long.valueOf(timeStamp) * 1000));
        } else {
            holder.sub.setVisibility(View.GONE);
        }
        return convertView;
    }
}
