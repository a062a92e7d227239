/*
 * Holds the views of one ChannelAdapter row, looked up once by id when the holder is created so
 * that binding does not search the layout again. The same class serves the more and search rows,
 * and for those rows bindChannel returns before using any of these fields.
 */
package net.ib.autalk.ui.channel;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import net.ib.autalk.R;

/**
 * channel item 정보를 호가면에 표시
 */
public class ChannelViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {

    final ChannelAdapter adapter;

    public ImageView thumbView;
    /**
     * The pending thumbnail load for this row, kept so bindChannel can cancel it when the holder
     * is reused.
     */
    public ImageLoader.ImageContainer thumbRequest;
    public TextView countView;
    public TextView subjectView;
    public TextView descriptionView;
    public TextView onlineView;
    public ImageView onoffButton;
    public ProgressBar progressBar;
    public View onoffLayout;

    public ChannelViewHolder(ChannelAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        // findViewById returns null for an id absent from the inflated layout, so any of these
        // fields can be null in a layout without that view.
        thumbView = (ImageView) itemView.findViewById(R.id.iv_thumb);
        countView = (TextView) itemView.findViewById(R.id.tv_count);
        subjectView = (TextView) itemView.findViewById(R.id.tv_subject);
        onlineView = (TextView) itemView.findViewById(R.id.tv_online);
        onoffButton = (ImageView) itemView.findViewById(R.id.onoff_btn);
        progressBar = (ProgressBar) itemView.findViewById(R.id.onoff_progress);
        descriptionView = (TextView) itemView.findViewById(R.id.tv_description);
        onoffLayout = itemView.findViewById(R.id.onoff_layout);
    }
}
