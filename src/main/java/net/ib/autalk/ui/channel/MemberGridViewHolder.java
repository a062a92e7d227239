/*
 * Caches the child views of one member grid cell, which MemberGridAdapter.getView fills in. It
 * also keeps thumbRequest, the pending image load for this cell, which the adapter cancels before
 * loading another member's picture.
 */
package net.ib.autalk.ui.channel;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

public class MemberGridViewHolder {

    final MemberGridAdapter adapter;

    public ImageView thumb;

    public ImageLoader.ImageContainer thumbRequest;

    public ImageView owner;

    public TextView subject;

    public TextView sub;

    public View onoffLayout;

    public TextView onoffButton;

    public ProgressBar onoffProgress;

    public MemberGridViewHolder(MemberGridAdapter adapter) {
        this.adapter = adapter;
    }
}
