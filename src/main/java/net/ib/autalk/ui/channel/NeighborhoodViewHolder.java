/*
 * Holds the views of one channel row, found by id once when the holder is built, so that bindRow
 * in NeighborhoodAdapter can set them directly through public fields on every rebind.
 */
package net.ib.autalk.ui.channel;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.ib.autalk.R;

import pl.droidsonroids.gif.GifImageView;

public class NeighborhoodViewHolder extends RecyclerView.ViewHolder {
    final NeighborhoodAdapter adapter;

    public ImageView thumbView;
    /**
     * GIF view that the adapter shows only for the row matching the fragment's selectedId.
     */
    public GifImageView animView;
    public TextView subjectView;
    public TextView countView;
    public TextView timeView;
    public ImageView onOffButton;
    public ProgressBar progressBar;

    public NeighborhoodViewHolder(NeighborhoodAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;

        thumbView = (ImageView)itemView.findViewById(R.id.iv_thumb);
        animView = (GifImageView)itemView.findViewById(R.id.ani);
        subjectView = (TextView)itemView.findViewById(R.id.tv_subject);
        countView = (TextView)itemView.findViewById(R.id.tv_count);
        timeView = (TextView)itemView.findViewById(R.id.tv_time);
        // Its selected state mirrors the channel's receive flag, and the progress bar takes its
        // place while a toggle is in flight.
        onOffButton = (ImageView)itemView.findViewById(R.id.onoff_btn);
        progressBar = (ProgressBar)itemView.findViewById(R.id.onoff_progress);
    }


}
