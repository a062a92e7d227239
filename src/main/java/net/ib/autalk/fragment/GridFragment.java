/*
 * Base grid fragment built on the imported ProgressFragment library class. onCreateView returns a
 * loading layout and keeps the grid layout aside in rootView. onActivityCreated installs rootView
 * as content and wires its swipe-refresh layout to the abstract refreshData, and stopRefreshing
 * hides the spinner again. Its host activity must implement EventListener. A single progress
 * dialog is available, and it is closed when the view is destroyed.
 */
package net.ib.autalk.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import net.ib.autalk.R;
import net.ib.autalk.fragmentevent.EventListener;
import net.ib.autalk.ui.widget.MultiSwipeRefreshLayout;

public abstract class GridFragment extends com.devspark.progressfragment.ProgressFragment {

    // 프로그레스바 처리
    private ProgressDialog progressDialog;
    // 액티비티 이벤트 전달
    private EventListener callbacks;
    // 베이스 컨텍스트
    private Context appContext;
    protected View rootView;

    protected MultiSwipeRefreshLayout refreshLayout;
    protected GridView  gridView;
    public android.support.v7.view.ActionMode actionMode;


    /**
     * 액티비티 이벤트 전달
     */
    protected EventListener getCallbacks() { return callbacks; }

    public void showProgress(String message) {
        // Only one dialog at a time; repeat calls keep the first message.
        if(progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), null, message);
            progressDialog.setCancelable(false);
        }
    }

    /**
     * 베이스 컨텍스트 정보
     */
    public Context getAppContext() {
        return appContext;
    }

    public void dismissProgress() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared whether or not the dialog was showing, so the next showProgress builds a new
        // one.
        progressDialog = null;
    }

    /**
     * 데이터 리스트를 refresh 한다.(override로구현)
     */
    public abstract void refreshData();

    /**
     * 데이터 refresh를 멈춘다.
     */
    public void stopRefreshing() {
        // Does nothing unless a refresh is in progress.
        if(refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rootView was inflated in onCreateView but not returned. It is passed to setContentView(rootView)
        // here.
        setContentView(rootView);

        setEmptyText(R.string.empty);

        //--------------------------------------------------------------------------------------
        // GridView 설정
        //--------------------------------------------------------------------------------------
        this.refreshLayout = (MultiSwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
        // The lookups go through getView(), so after setContentView(rootView) that tree must contain ptr_layout
        // and asset_grid. A missing refresh layout makes the next line throw.
        this.gridView = (GridView) getView().findViewById(R.id.asset_grid);
        // Swipe-to-refresh starts disabled, so refreshData runs only after something enables the
        // layout.
        refreshLayout.setEnabled(false);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each swipe calls the subclass's refreshData, and the spinner keeps turning until
                // stopRefreshing is called.
                refreshData();
            }
        });

        // Set the color resources used in the progress animation from color resources.
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        //--------------------------------------------------------------------------------------

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that lacks EventListener fails the cast, which is rethrown with the
            // activity's name.
            callbacks = (EventListener) activity;
            // This is the activity's base context, not its application context.
            appContext = activity.getBaseContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FileListFragment.Callbacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //--------------------------------------------------------------------------------------
        // 최상의 root view를 구한다.
        //--------------------------------------------------------------------------------------
        rootView = inflater.inflate(R.layout.fragment_grid_base_layout, null);
        //--------------------------------------------------------------------------------------

        //--------------------------------------------------------------------------------------
        // 로딩화면을 보여준다.
        //--------------------------------------------------------------------------------------
        return inflater.inflate(R.layout.fragment_custom_progress2, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closes any progress dialog together with the view.
        dismissProgress();
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach, so getCallbacks returns null once the fragment is
        // detached.
        callbacks = null;
        super.onDetach();
    }
}
