/*
 * Support fragment base that requires its host activity to implement EventListener and keeps the
 * activity's base context. It offers one non-cancelable progress dialog, which is closed when the
 * view is destroyed.
 */
package net.ib.autalk.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.Fragment;

import net.ib.autalk.fragmentevent.EventListener;

public class ProgressFragment extends Fragment {
    private ProgressDialog progressDialog;
    // 액티비티 이벤트 전달
    private EventListener callbacks;
    // 베이스 컨텍스트
    private Context baseContext;

    public ProgressFragment() { }

    public EventListener getCallbacks() { return callbacks; }

    protected void showProgress(String message) {
        // Repeat calls while a dialog exists keep the first message.
        if(progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), null, message);
            progressDialog.setCancelable(false);
        }
    }

    public Context getAppContext() {
        return baseContext;
    }

    public void dismissProgress() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared in every case, so a later showProgress creates a new dialog.
        progressDialog = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that lacks EventListener fails this cast, which is rethrown with the
            // activity's name.
            callbacks = (EventListener) activity;
            baseContext = activity.getBaseContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FileListFragment.Callbacks");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        dismissProgress();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared after super.onDetach, and getCallbacks returns null from then on.
        callbacks = null;
    }
}
