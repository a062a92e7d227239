/*
 * Binds ChannelMembersFragment's members list into a sticky-header grid, reading the list,
 * selectionMode, myId, headerLabels and actionMode from the fragment by position. Each member's
 * section number serves as both its header id and the index of its header label. In selection mode
 * the rows show checkboxes that fill selectedMembers, which the fragment turns into its kick
 * request. Otherwise each row shows a button chosen by the relation value: an empty value gives
 * request, "R" gives accept, "W" gives a disabled requested label, and "F" gives no button. Button
 * clicks go through fragment.sendBuddyRequest, and on success they change the Friend's relation
 * and rebind.
 */
package net.ib.autalk.ui.channel;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.ib.autalk.R;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.Friend;
import net.ib.autalk.model.ResultResponse;
import net.ib.autalk.utils.AppUtils;

public class MemberListAdapter extends com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleArrayAdapter<Friend> {

  private LayoutInflater inflater;

  final ChannelMembersFragment fragment;

  /**
   * Holds the Friend objects ticked in selection mode. The contains and remove calls rely on
   * Friend.equals, and the contains check before add keeps entries unique.
   */
  List<Friend> selectedMembers = new ArrayList<>();

  public MemberListAdapter(ChannelMembersFragment fragment, Context context, ArrayList friends) {
    super(context, friends, R.layout.grid_item_header, R.layout.members_listview_row_layout);
    this.fragment = fragment;
    this.inflater = LayoutInflater.from(context);
  }

  /**
   * Members with equal section numbers share one header, so each header's label comes from the
   * section of the rows under it.
   */
  @Override public long getHeaderId(int position) {
    return getItemViewType(position);
  }

  @Override public View getHeaderView(int position, View convertView, ViewGroup parent) {
    net.ib.autalk.ui.channel.MemberListHeaderViewHolder holder;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.grid_item_header, parent, false);
      holder = new net.ib.autalk.ui.channel.MemberListHeaderViewHolder(this);
      holder.headerText = (TextView) convertView.findViewById(android.R.id.text1);
      convertView.setTag(holder);
    } else {
      holder = (net.ib.autalk.ui.channel.MemberListHeaderViewHolder) convertView.getTag();
    }
    // The section number is the label index: section 0 gets the first label (online) and section 1
    // the second (offline). A section outside the list's range makes get throw.
    holder.headerText.setText(fragment.headerLabels.get(getItemViewType(position)));
    return convertView;
  }

  public List<Friend> getSelectedMembers() {
    return selectedMembers;
  }

  /**
   * Ids are joined with commas inside brackets and without quotes. For example, ids a and b give
   * "[a,b]", and an empty selection gives "[]".
   */
  public String getSelectedIds() {
    StringBuffer ids = new StringBuffer();
    ids.append("[");
    int size = selectedMembers.size();
    for (int i = 0; i < size; ++i) {
      ids.append(selectedMembers.get(i).getId());
      if (i < size - 1) {
        ids.append(",");
      }
    }
    return ids.append("]").toString();
  }

  public void clearSelection() {
    selectedMembers.clear();
  }

  @Override public long getItemId(int position) {
    // The position serves as the id, so an id names a different member once the list changes.
    return position;
  }

  @Override public int getItemViewType(int position) {
    return fragment.members.get(position).getSection();
  }

  @Override public View getView(int position, View convertView, ViewGroup viewGroup) {
    MemberListViewHolder holder;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.members_listview_row_layout, viewGroup, false);
      holder = new MemberListViewHolder(this);
      holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_check);
      holder.thumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
      holder.subjectText = (TextView) convertView.findViewById(R.id.tv_subject);
      holder.subText = (TextView) convertView.findViewById(R.id.tv_sub);
      holder.actionButton = (TextView) convertView.findViewById(R.id.onoff_btn);
      holder.progressBar = (ProgressBar) convertView.findViewById(R.id.onoff_progress);
      holder.actionLayout = convertView.findViewById(R.id.onoff_layout);
      holder.ownerBadge = (ImageView) convertView.findViewById(R.id.iv_owner);
      convertView.setTag(holder);
    } else {
      holder = (MemberListViewHolder) convertView.getTag();
    }

    final Friend friend = fragment.members.get(position);
    holder.ownerBadge.setVisibility(View.GONE);

    if (fragment.selectionMode) {
      holder.checkBox.setVisibility(View.VISIBLE);

      // INVISIBLE rather than GONE keeps the user's own row the same width as the others while
      // hiding its checkbox.
      if (fragment.myId.equals(friend.getId())) {
        holder.checkBox.setVisibility(View.INVISIBLE);
      } else {
        holder.checkBox.setVisibility(View.VISIBLE);
        // A recycled checkbox keeps its previous checked state, so the state is always reset from
        // selectedMembers.
        if (selectedMembers.contains(friend)) {
          holder.checkBox.setChecked(true);
        } else {
          holder.checkBox.setChecked(false);
        }

        // A click listener is used rather than a checked-change listener so that the setChecked
        // calls above do not change the selection. The action mode title then shows the count, for
        // example "2 selected", which needs actionMode to be open.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            CheckBox checkbox = (CheckBox) view;
            if (checkbox.isChecked()) {
              if (!selectedMembers.contains(friend)) {
                selectedMembers.add(friend);
              }
            } else {
              if (selectedMembers.contains(friend)) {
                selectedMembers.remove(friend);
              }
            }
            fragment.actionMode.setTitle(selectedMembers.size() + " selected");
          }
        });
      }
      holder.actionLayout.setVisibility(View.GONE);
    } else {
      holder.checkBox.setVisibility(View.GONE);
      holder.checkBox.setOnCheckedChangeListener(null);

      // A null or empty relation gets an active request button that sends Type "R".
      if (TextUtils.isEmpty(friend.getRelation())) {
        holder.actionLayout.setVisibility(View.VISIBLE);
        holder.actionButton.setBackgroundResource(R.drawable.btn_green_selector);
        holder.actionButton.setTextColor(fragment.getResources().getColor(R.color.white_text));
        holder.actionButton.setText(R.string.request);
        holder.actionButton.setEnabled(true);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            fragment.showProgress(fragment.getString(R.string.loading));
            fragment.sendBuddyRequest(friend.getId(), "R", new Response.Listener<ResultResponse>() {
              @Override public void onResponse(ResultResponse response) {
                if (response.isSuccess()) {
                  // Show requested button
                  holder.actionLayout.setVisibility(View.VISIBLE);
                  holder.actionButton.setBackgroundResource(R.drawable.btn_green_line_selector);
                  holder.actionLayout.setEnabled(false);
                  holder.actionButton.setEnabled(false);
                  holder.actionButton.setTextColor(fragment.getResources().getColor(R.color.textcolor_003654));
                  holder.actionButton.setText(R.string.requested);
                  holder.actionButton.setOnClickListener(null);
                  // The holder may show another member by now: the member keeps the change and
                  // every row is bound again from its own member.
                  friend.setRelation("W");
                  notifyDataSetChanged();
                } else {
                  AppUtils.showToast(fragment.getAppContext(), response.getErrorMessage());
                }
                fragment.dismissProgress();
              }
            });
          }
        });
      } else if ("F".equals(friend.getRelation())) {
        // 친구인 경우 버튼 표시하지 않음
        holder.actionLayout.setVisibility(View.GONE);
      } else if ("R".equals(friend.getRelation())) {
        holder.actionLayout.setVisibility(View.VISIBLE);
        holder.actionButton.setBackgroundResource(R.drawable.btn_green_selector);
        holder.actionButton.setTextColor(fragment.getResources().getColor(R.color.white_text));
        holder.actionButton.setText(R.string.accept);
        holder.actionButton.setEnabled(true);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            fragment.showProgress(fragment.getString(R.string.loading));
            // On success the relation becomes "F", and the rebind hides the button for this
            // member.
            fragment.sendBuddyRequest(friend.getId(), "R", new Response.Listener<ResultResponse>() {
              @Override public void onResponse(ResultResponse response) {
                if (response.isSuccess()) {
                  // Hide action button
                  holder.actionLayout.setVisibility(View.GONE);
                  friend.setRelation("F");
                  notifyDataSetChanged();
                } else {
                  Toast.makeText(fragment.getAppContext(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
                fragment.dismissProgress();
              }
            });
          }
        });
      } else if ("W".equals(friend.getRelation())) {
        // "W" rows show a disabled requested label with no listener.
        holder.actionLayout.setVisibility(View.VISIBLE);
        holder.actionButton.setBackgroundResource(R.color.transparent);
        holder.actionLayout.setEnabled(false);
        holder.actionButton.setTextColor(fragment.getResources().getColor(R.color.textcolor_003654));
        holder.actionButton.setText(R.string.requested);
        holder.actionButton.setOnClickListener(null);
        holder.actionButton.setEnabled(false);
      }
    }

    // Volley's ImageLoader shows img_empty both while loading and on error. Rows without a
    // thumbnail get img_empty directly, so a recycled row never keeps the previous member's image.
    if (!TextUtils.isEmpty(friend.getThumbnail())) {
      VolleyManager.getImageLoader(fragment.getAppContext()).get(friend.getThumbnail(),
          ImageLoader.getImageListener(holder.thumb, R.drawable.img_empty, R.drawable.img_empty));
    } else {
      holder.thumb.setImageResource(R.drawable.img_empty);
    }

    holder.subjectText.setText(friend.getName());

    String lastTalk = friend.getLastTalk();
    if (!TextUtils.isEmpty(lastTalk)) {
      holder.subText.setVisibility(View.VISIBLE);
      // lastTalk holds seconds and is multiplied by 1000 for milliseconds (for example, 90 becomes
      // 90000) before it is compared with the current time. Text that is not a number makes
      // Long.valueOf throw.
      holder.subText.setText(AppUtils.getTimeAgo(fragment.getAppContext(), new Date().getTime(), Long.valueOf(lastTalk) * 1000L));
    } else {
      holder.subText.setVisibility(View.GONE);
    }

    return convertView;
  }
}
