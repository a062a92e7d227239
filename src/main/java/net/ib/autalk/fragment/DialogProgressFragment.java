/*
 * Base dialog fragment shown without a title in the LoginDialog style, with DialogAnimation window
 * animations and a fixed width. Its host activity must implement EventListener. It also keeps the
 * application context and a progress dialog over the activity, which is closed when the view is
 * destroyed.
 */
package net.ib.autalk.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.WindowManager;

import net.ib.autalk.R;
import net.ib.autalk.fragmentevent.EventListener;

public class DialogProgressFragment extends DialogFragment {
    private ProgressDialog progressDialog;
    // 액티비티 이벤트 전달
    private EventListener callbacks;
    private Context appContext;

    public DialogProgressFragment() { }

    /**
     * 애플리케이션 컨텍스트 정보
     */
    public Context getAppContext() {
        return appContext;
    }

    protected void showProgress(String message) {
        // Only one dialog at a time; repeat calls keep the first.
        if(progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), null, message);
            progressDialog.setCancelable(false);
        }
    }

    public EventListener getCallbacks() { return callbacks; }

    public void dismissProgress() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next showProgress creates a fresh
        // one.
        progressDialog = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that lacks EventListener fails the cast, which is rethrown with the
            // activity's name.
            callbacks = (EventListener) activity;
            appContext = activity.getApplicationContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FileListFragment.Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style is set in onCreate so it applies before onCreateDialog builds the dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LoginDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        return dialog;
    }

    @Override
    public void onDestroyView() {
        dismissProgress();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // change the dialog dimensions
        if(getDialog() != null) {
            float width = getResources().getDimension(R.dimen.fragment_login_dialog_with);
            // getDimension gives pixels as a float and the cast truncates, so 300.7 becomes 300;
            // the height wraps the content.
            getDialog().getWindow().setLayout((int)width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
