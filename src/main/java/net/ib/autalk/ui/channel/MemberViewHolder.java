/*
 * Holds a row's image and text views plus the Volley ImageContainer that ImageLoader.get returned
 * for that row's image.
 */
package net.ib.autalk.ui.channel;

import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

public class MemberViewHolder
{

    final MemberAdapter adapter;
    public ImageView imageView;
    public TextView textView;
    public ImageLoader.ImageContainer imageRequest;

    public MemberViewHolder(MemberAdapter memberAdapter)
    {
        adapter = memberAdapter;
    }
}
