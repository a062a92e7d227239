/*
 * Binds recording rows (path, thumb, display_name, date) into list rows that each have a play/stop
 * button and a playing animation. Playback state is kept on the fragment as playingPosition and
 * playTask, which getView reads to draw each row and which the button listener changes. All rows
 * report header id 0, so the sticky list shows a single group under an empty header view.
 */
package net.ib.autalk.ui.channel;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.Date;

import net.ib.autalk.R;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.fragment.CursorListAdapter;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.ViewFinder;

import pl.droidsonroids.gif.GifImageView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class HistoryCursorAdapter extends CursorListAdapter implements StickyListHeadersAdapter {
    final TalkHistoryFragment fragment;

    public HistoryCursorAdapter(TalkHistoryFragment fragment, Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        this.fragment = fragment;
    }

    /**
     * Every position returns the same id, so no row ever starts a new header section.
     */
    @Override
    public long getHeaderId(int position) {
        return 0;
    }

    /**
     * The header is an empty View, and a recycled one is returned as it is.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            return new View(getContext());
        }
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cursor cursor = getCursor();
        // A position outside the cursor fails loudly instead of binding stale data.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        View v;
        if (convertView == null) {
            // A new row is inflated from newView only when there is no recycled view.
            v = newView(this.context, this.getCursor(), parent);
        } else {
            v = convertView;
        }
        final String path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
        final String thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
        final String name = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
        final long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
        final TextView subjectView = (TextView) ViewFinder.getCachedView(v, R.id.tv_subject);
        final TextView timeView = (TextView) ViewFinder.getCachedView(v, R.id.tv_sub);
        ImageView imageView = (ImageView) ViewFinder.getCachedView(v, R.id.iv_thumb);
        final ImageView onoffBtn = (ImageView) ViewFinder.getCachedView(v, R.id.onoff_btn);
        final GifImageView animView = (GifImageView) ViewFinder.getCachedView(v, R.id.ani);
        // Only the row equal to playingPosition shows the stop icon and animation; -1 marks no row
        // as playing.
        if (fragment.playingPosition != position) {
            onoffBtn.setImageResource(R.drawable.btn_play_selector);
            animView.setVisibility(View.GONE);
        } else {
            onoffBtn.setImageResource(R.drawable.btn_stop_selector);
            animView.setVisibility(View.VISIBLE);
        }

        // The listener captures this bind's position and path and is replaced on every rebind. If
        // the animation is hidden or another row is playing, any current task is stopped and a new
        // TalkPlayTask starts on this path. Otherwise this row is playing, so playback stops and
        // the rows redraw with no row active.
        onoffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!animView.isShown() || fragment.playingPosition != position) {
                    if (fragment.playTask != null) {
                        fragment.playTask.stopPlayback();
                        // cancel(false) does not interrupt the background thread; stopPlayback is
                        // what halts the sound.
                        if (fragment.playTask.getStatus() != AsyncTask.Status.FINISHED) {
                            fragment.playTask.cancel(false);
                        }
                        fragment.playTask = null;
                    }
                    // playingPosition is set before execute, because the task's onPreExecute
                    // redraws the list and this row must then show as playing.
                    fragment.playingPosition = position;
                    fragment.playTask = new TalkPlayTask(fragment, path);
                    fragment.playTask.execute();
                } else {
                    if (fragment.playTask != null) {
                        fragment.playTask.stopPlayback();
                        if (fragment.playTask.getStatus() != AsyncTask.Status.FINISHED) {
                            fragment.playTask.cancel(false);
                        }
                        fragment.playTask = null;
                    }
                    fragment.playingPosition = -1;
                    fragment.adapter.notifyDataSetChanged();

                }
            }
        });

        // The thumbnail loads through Volley, with img_single as both placeholder and error image.
        // An empty thumb uses img_single directly. A recycled row's earlier thumbnail, if still
        // loading, is cancelled so it cannot land on this row.
        ImageLoader.ImageContainer earlier = (ImageLoader.ImageContainer) imageView.getTag();
        if (earlier != null) {
            earlier.cancelRequest();
        }
        if (!TextUtils.isEmpty(thumb)) {
            ImageLoader imageLoader = VolleyManager.getImageLoader(getContext());
            ImageLoader.ImageListener listener =
                    ImageLoader.getImageListener(imageView,
                            R.drawable.img_single,
                            R.drawable.img_single);
            imageView.setTag(imageLoader.get(thumb, listener));
        } else {
            imageView.setImageResource(R.drawable.img_single);
        }
        subjectView.setText(name);
        // The relative time is computed against the clock when the row binds, so it changes only
        // when rows rebind.
        timeView.setText(AppUtils.getTimeAgo(getContext(), new Date().getTime(), date));
        return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.history_listview_row_layout, parent, false);
    }
}
