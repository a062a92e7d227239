/*
 * Keeps one invite row's thumbnail, checkbox and two text views so the adapter can fill a recycled
 * row without searching it again; each reference is looked up by id once, in the constructor.
 */
package net.ib.autalk.ui.channel;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import net.ib.autalk.R;

// 각 아이템에 대한 뷰를 감싸고 있는 놈
public class InviteFriendViewHolder extends RecyclerView.ViewHolder {
    final InviteFriendAdapter adapter;
    public ImageView thumbnail;
    public CheckBox checkBox;
    public TextView subject;
    public TextView summary;

    public InviteFriendViewHolder(InviteFriendAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        // findViewById returns null when the inflated row layout lacks an id, so any of these four
        // fields can be null if that layout changes.
        thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumb);
        checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        subject = (TextView) itemView.findViewById(R.id.tv_subject);
        summary = (TextView) itemView.findViewById(R.id.tv_sub);
    }
}
