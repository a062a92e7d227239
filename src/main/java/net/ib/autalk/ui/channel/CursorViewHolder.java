package net.ib.autalk.ui.channel;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Caches the child views of one member grid row. The fields are filled once in
 * MemberCursorAdapter.newView.
 */
public class CursorViewHolder {

    final MemberCursorAdapter adapter;

    public ImageView thumb;

    public ImageView owner;

    public TextView subject;

    public TextView sub;

    public View onoffLayout;

    public TextView onoffButton;

    public ProgressBar onoffProgress;

    public CursorViewHolder(MemberCursorAdapter adapter) {
        this.adapter = adapter;
    }
}
