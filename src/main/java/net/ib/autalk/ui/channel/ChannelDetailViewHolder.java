/*
 * Caches one member row's thumbnail and title views and its pending image request, so a reused row
 * can cancel its earlier load.
 */
package net.ib.autalk.ui.channel;

import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

public class ChannelDetailViewHolder {

  final ChannelDetailAdapter adapter;

  public ChannelDetailViewHolder(ChannelDetailAdapter adapter) {
    this.adapter = adapter;
  }

  public ImageView thumbnail;
  public TextView title;
  public ImageLoader.ImageContainer thumbnailRequest;
}
