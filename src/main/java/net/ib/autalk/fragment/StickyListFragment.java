/*
 * Base list screen on ProgressFragment that shows a StickyListHeadersListView with
 * pull-to-refresh. It inflates and installs its content the same way as RecyclerListFragment. It
 * differs in three ways: views are looked up directly on rootView; pull-to-refresh is left enabled
 * and calls refresh(), which does nothing until a subclass overrides it; and the list fades as the
 * sticky header moves. The host activity must implement EventListener.
 */
package net.ib.autalk.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.ib.autalk.R;
import net.ib.autalk.fragmentevent.EventListener;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 클래스 설명 : ListFragment 기본형태
 *
 */
public class StickyListFragment extends com.devspark.progressfragment.ProgressFragment implements StickyListHeadersListView.OnStickyHeaderChangedListener, StickyListHeadersListView.OnStickyHeaderOffsetChangedListener {

    /**
     * Unlike RecyclerListFragment, this holds the activity's base context rather than the activity
     * itself.
     */
    private Context context;
    public StickyListHeadersListView stickyList;
    protected SwipeRefreshLayout swipeRefresh;
    protected View rootView;
    private ProgressDialog progressDialog;
    private EventListener callbacks;
    public android.support.v7.view.ActionMode actionMode;

    protected EventListener getCallbacks() {
        return callbacks;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Clears the field even when the dialog is not showing.
     */
    protected void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog = null;
    }

    /**
     * Only acts while the spinner is turning, so calling it when no refresh is active changes
     * nothing.
     */
    protected void stopRefreshing() {
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * This does nothing here. Unless a subclass overrides it and calls stopRefreshing, a pull
     * leaves the spinner turning.
     */
    public void refresh() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hand the inflated layout and the empty text to the base fragment
        setContentView(rootView);
        setEmptyText(R.string.empty);

        // The lookups run on rootView, which is the inflated content passed to setContentView
        // above.
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        stickyList = (StickyListHeadersListView) rootView.findViewById(R.id.list);

        // This fragment listens for header changes and offset changes, which drive the fading
        // below.
        stickyList.setOnStickyHeaderChangedListener(this);

        stickyList.setOnStickyHeaderOffsetChangedListener(this);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Scheme colors for animation
        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            callbacks = (EventListener) activity;
            // getContext therefore returns the base context, which is not an Activity.
            context = activity.getBaseContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FileListFragment.Callbacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The real content is kept in rootView and installed later in onActivityCreated; the
        // progress container is what the fragment shows first.
        rootView = inflater.inflate(R.layout.fragment_base_layout, null);
        return inflater.inflate(R.layout.fragment_custom_progress, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes any progress dialog along with the view, since it belongs to the activity window.
        dismissProgress();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Transparency follows the header offset as a fraction of list height. An offset of 50
            // on a 500-pixel list gives 1 - 0.1 = 0.9. setAlpha needs Honeycomb, hence the version
            // check.
            stickyList.setAlpha(1 - (float) offset / stickyList.getMeasuredHeight());
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
        // When a new header takes over, the list is reset to fully opaque, undoing any fade from
        // the offset callback.
        stickyList.setAlpha(1);
    }
}
