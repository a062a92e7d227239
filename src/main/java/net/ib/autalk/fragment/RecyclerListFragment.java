/*
 * Abstract base for RecyclerView list screens built on ProgressFragment. onCreateView returns the
 * progress container and also inflates the real content into rootView. onActivityCreated then
 * installs rootView with setContentView and wires a vertical LinearLayoutManager and a
 * pull-to-refresh that calls loadData. Subclasses supply loadData and hasMore. The host activity
 * must implement EventListener, which onAttach checks. Views are only available after
 * onActivityCreated; at most one blocking progress dialog exists at a time and is closed when the
 * view is destroyed.
 */
package net.ib.autalk.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.ib.autalk.R;
import net.ib.autalk.fragmentevent.EventListener;
import net.ib.autalk.adapter.ListDividerDecoration;
import net.ib.autalk.ui.widget.MultiSwipeRefreshLayout;

/**
 * 클래스 설명 : ListFragment 기본형태
 *
 */
public abstract class RecyclerListFragment extends com.devspark.progressfragment.ProgressFragment {

    /**
     * Holds the host activity set in onAttach; it is null before attach and is not cleared on
     * detach.
     */
    private Context context;
    public RecyclerView recyclerView;
    protected MultiSwipeRefreshLayout swipeRefresh;
    protected com.eowise.recyclerview.stickyheaders.StickyHeadersItemDecoration headerDecoration;
    protected View rootView;
    public LinearLayoutManager layoutManager;
    private ProgressDialog progressDialog;
    private EventListener callbacks;
    public android.support.v7.view.ActionMode actionMode = null;

    protected EventListener getCallbacks() {
        return callbacks;
    }

    public void onMessage(String msg){
    }

    public abstract boolean hasMore();

    public abstract void loadData();

    public Context getContext() {
        return context;
    }

    /**
     * The host activity saved in onAttach, as getContext returns it.
     */
    public Context getAppContext() {
        return context;
    }

    public void showProgress(String content) {
        // If a dialog already exists, a second call does nothing, so the text of the first call
        // stays shown.
        if(progressDialog == null) {
            // Because it cannot be cancelled, the back key cannot close it; only hideProgress or
            // onDestroyView does.
            progressDialog = ProgressDialog.show(getActivity(), null, content);
            progressDialog.setCancelable(false);
        }
    }

    public void onDataLoaded(){

    }

    protected void setRefreshing(boolean refreshing) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(refreshing);
        }
    }

    public boolean isRefreshing(){
        // Returns false before onActivityCreated has found the refresh layout.
        return swipeRefresh != null ? swipeRefresh.isRefreshing() : false;
    }
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The field is cleared even if the dialog was not showing, so the next showProgress builds
        // a fresh one.
        progressDialog = null;
    }

    protected void addItemDecoration(){
        // This reads recyclerView, so it only works after onActivityCreated has assigned it.
        recyclerView.addItemDecoration(new ListDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));
    }

    public void stopRefreshing() {
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hand the inflated layout and the empty text to the base fragment
        setContentView(rootView);
        setEmptyText(R.string.empty);

        // After setContentView the fragment's view tree contains rootView, so both ids are found
        // through getView().
        swipeRefresh = (MultiSwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
        recyclerView = (RecyclerView) getView().findViewById(R.id.list);

        // Pull-to-refresh starts disabled; a subclass must enable it for the refresh listener
        // below to fire.
        swipeRefresh.setEnabled(false);

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLongClickable(true);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull calls loadData. The spinner keeps turning until the subclass calls
                // stopRefreshing or setRefreshing(false).
                loadData();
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
            // If the cast fails, it is turned into an error message naming the host activity.
            callbacks = (EventListener) activity;
            context = activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FileListFragment.Callbacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent so it is not attached yet. Under inflater rules, its root's
        // layout_* attributes are therefore not applied.
        rootView = inflater.inflate(R.layout.fragment_recycle_base_layout, null);
        return inflater.inflate(R.layout.fragment_custom_progress, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is tied to the activity window, so it is closed together with the view.
        hideProgress();
    }

    @Override
    public void onDetach() {
        // Clearing the listener drops the reference to the old activity; getCallbacks returns null
        // from here on.
        callbacks = null;
        super.onDetach();
    }
}
