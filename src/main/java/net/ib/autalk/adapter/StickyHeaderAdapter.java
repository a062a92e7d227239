/*
 * Supplies section headers for the sticky-headers RecyclerView library. Each row's header id comes
 * from a parallel ids list when one is given, and otherwise from the cursor's "subtype" column.
 * bindHeader uses that id as an index into titles to get the header text.
 */
package net.ib.autalk.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.ib.autalk.R;

public class StickyHeaderAdapter implements com.eowise.recyclerview.stickyheaders.StickyHeadersAdapter {
    private List<String> titles;
    private Cursor cursor;
    private List<Long> ids;
    private boolean hasStableIds = false;

    public StickyHeaderAdapter(Cursor cursor, List<String> titles) {
        this.cursor = cursor;
        this.titles = titles;
    }

    public StickyHeaderAdapter(Cursor cursor, List<String> titles, List<Long> ids) {
        this(cursor, titles);
        this.ids = ids;
        // ids are used only when the list is non-null.
        this.hasStableIds = ids != null;
    }

    @Override
    public long getHeaderId(int position) {
        long headerId = 0;

        try {
            // A null, closed or unmovable cursor, or any exception, yields header id 0.
            if(cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
                headerId = hasStableIds ? ids.get(position) : cursor.getInt( cursor.getColumnIndex("subtype") );
            }
        } catch(Exception ex) { ex.printStackTrace(); }

        return headerId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createHeaderHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders must come from createHeaderHolder, or the cast throws.
        bindHeader((HeaderViewHolder)holder, position);
    }

    public void bindHeader(HeaderViewHolder headerHolder, int position) {
        try {
            // get header name in the "position" row
            int headerIndex = (int)getHeaderId(position);
            // Example: subtype 2 shows titles.get(2); an index outside titles is caught and
            // logged, and the text stays as it was.
            headerHolder.titleView.setText(titles.get(headerIndex));
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public HeaderViewHolder createHeaderHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_header, parent, false);
        return new HeaderViewHolder(view);
    }
}
