/*
 * Caches the views of one friend row, looked up once when the holder is created, so each later
 * bind reads these fields instead of searching the row again.
 */
package net.ib.autalk.ui.channel;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.ib.autalk.R;

import pl.droidsonroids.gif.GifImageView;

/**
 * Holds the views of friend_listview_row_layout. Each id must exist in that layout with the cast
 * type, or construction throws or a later bind hits null.
 */
public class FriendListViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
    final FriendAdapter adapter;
    public ImageView thumbView, onOffButton, onIcon;
    public TextView subjectView, timeView;
    public LinearLayout requestButton;
    public ProgressBar progressBar;
    public View onOffLayout, emptyView;
    public GifImageView animView;

    public FriendListViewHolder(FriendAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        // Each lookup searches only itemView's own hierarchy, so an id that exists elsewhere on
        // the screen but not in this row yields null.
        animView = (GifImageView) itemView.findViewById(R.id.ani);
        thumbView = (ImageView) itemView.findViewById(R.id.iv_thumb);
        onOffButton = (ImageView) itemView.findViewById(R.id.onoff_btn);
        onIcon = (ImageView) itemView.findViewById(R.id.ico_on);
        subjectView = (TextView) itemView.findViewById(R.id.tv_subject);
        timeView = (TextView) itemView.findViewById(R.id.tv_time);
        requestButton = (LinearLayout) itemView.findViewById(R.id.req_btn);
        progressBar = (ProgressBar) itemView.findViewById(R.id.onoff_progress);
        // These two are kept as plain View, so no cast can throw for them whatever widget type the
        // layout uses.
        onOffLayout = itemView.findViewById(R.id.onoff_layout);
        emptyView = itemView.findViewById(R.id.empty);
    }
}
