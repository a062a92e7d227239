package net.ib.autalk.ui.channel;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Caches the child views of one channel grid row. The fields are filled once in
 * ChannelGridAdapter.newView.
 */
public class ChannelGridViewHolder {

    final ChannelGridAdapter adapter;

    public ImageView thumb;

    public ImageView owner;

    public TextView subject;

    public TextView sub;

    public View onoffLayout;

    public TextView onoffButton;

    public ProgressBar onoffProgress;

    public ChannelGridViewHolder(ChannelGridAdapter adapter) {
        this.adapter = adapter;
    }
}
