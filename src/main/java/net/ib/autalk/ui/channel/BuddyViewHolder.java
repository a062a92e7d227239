/*
 * Caches one BuddyAdapter cell's image and text views; it is stored as the cell's tag so reuse
 * skips the lookups.
 */
package net.ib.autalk.ui.channel;

import android.widget.ImageView;
import android.widget.TextView;

public class BuddyViewHolder
{
    final BuddyAdapter adapter;
    public ImageView imageView;
    public TextView textView;

    public BuddyViewHolder(BuddyAdapter buddyAdapter)
    {
        adapter = buddyAdapter;
    }
}
