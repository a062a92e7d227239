/*
 * Base activity that lays out activity_base_layout and installs its toolbar as the support action
 * bar. It also offers a single non-cancelable progress dialog and back navigation.
 */
package net.ib.autalk.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;

import net.ib.autalk.R;

/**
 * Base for screens using activity_base_layout. Its Toolbar with id toolbar_actionbar is passed to
 * setSupportActionBar(toolbar) on first lookup.
 */
public abstract class BaseActionBarActivity extends android.support.v7.app.AppCompatActivity {
    private Context baseContext;
    private Toolbar toolbar;

    private ProgressDialog progressDialog;

    public void showProgress(String message) {
        // Only one dialog exists at a time; a second call while one is open keeps the first
        // message.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(BaseActionBarActivity.this, null, message);
            progressDialog.setCancelable(false);
        }
    }

    public Toolbar getToolbar() {
        // The toolbar is cached after the first successful lookup; a null result is retried on the
        // next call.
        if(toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if(toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        return toolbar;
    }

    public Context getAppContext() {
        return baseContext;
    }

    /**
     * 이전으로 이동
     */
    protected void navigateBack() {
        // Pops the fragment back stack first. Only when the stack is empty does it navigate up to
        // the parent activity and then apply the fade_in and slide_out_to_bottom animations.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            NavUtils.navigateUpFromSameTask(this);
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_to_bottom);
        }
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_layout);

        // Runs after setContentView, because the toolbar lookup needs the inflated layout.
        getToolbar();
        // baseContext 정보 저장
        this.baseContext = getBaseContext();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
}
