/*
 * Base activity with a custom action bar view that holds a title text and a logo image, showing
 * one of them at a time. onCreate lays out content_frame, installs the custom view and looks up
 * both views. showTitle, showTitleRes and showLogo then swap the two views on the UI thread. The
 * class also offers a single non-cancelable progress dialog, two back-navigation animations, and
 * ActionBarController for the home and up buttons.
 */
package net.ib.autalk.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.ib.autalk.R;

public abstract class BrandedActivity extends android.support.v7.app.AppCompatActivity {
    private Context baseContext;

    private ProgressDialog progressDialog;

    protected TextView titleView;
    protected ImageView logoView;

    /**
     * One controller per activity; as an inner class, it reaches this activity's support action
     * bar.
     */
    private final ActionBarController actionBarController = new ActionBarController();

    /**
     * Switches the support action bar's home button, its own title (the custom view carries the
     * screen title) and its up arrow.
     */
    public class ActionBarController {
        public void setHomeButtonEnabled(boolean enabled) {
            // Each switch needs the theme to provide an action bar, because getSupportActionBar()
            // returns null without one.
            getSupportActionBar().setHomeButtonEnabled(enabled);
        }

        public void setTitleVisible(boolean visible) {
            getSupportActionBar().setDisplayShowTitleEnabled(visible);
        }

        public void setBackButtonEnabled(boolean enabled) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public ActionBarController getActionBarController() {
        return actionBarController;
    }

    protected void showTitleRes(final int resourceId) {
        // Posting to the title view's queue runs the change on the UI thread, so callers may use
        // any thread.
        titleView.post(new Runnable() {
            @Override
            public void run() {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(resourceId);
                // INVISIBLE keeps the hidden view's space, so the bar's layout does not shift
                // between title and logo.
                logoView.setVisibility(View.INVISIBLE);
            }
        });
    }

    protected void showTitle(final String title) {
        titleView.post(new Runnable() {
            @Override
            public void run() {
                // Example: showTitle(null) or showTitle("") shows the default ico_logo, while
                // showTitle("Chat") shows the text.
                if(TextUtils.isEmpty(title)) {
                    titleView.setVisibility(View.INVISIBLE);
                    logoView.setVisibility(View.VISIBLE);
                    logoView.setImageResource(R.drawable.ico_logo);
                } else {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(title);
                    logoView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    protected void showLogo(final int resourceId) {
        titleView.post(new Runnable() {
            @Override
            public void run() {
                titleView.setVisibility(View.INVISIBLE);
                logoView.setVisibility(View.VISIBLE);
                logoView.setImageResource(resourceId);
            }
        });
    }

    public void showProgress(String message) {
        // Only one dialog exists at a time; repeated calls keep the first message.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null, message);
            progressDialog.setCancelable(false);
        }
    }

    public Context getAppContext() {
        return baseContext;
    }

    /**
     * 이전으로 이동
     */
    public void navigateBack() {
        // Pops a fragment first; otherwise it goes up to the parent activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            NavUtils.navigateUpFromSameTask(this);
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_to_bottom);
        }
    }

    /**
     * Like navigateBack, but leaves with the window close animations.
     */
    protected void navigateBackAnimated() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            NavUtils.navigateUpFromSameTask(this);
            overridePendingTransition(R.anim.anim_window_close_in, R.anim.anim_window_close_out);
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
        setContentView(R.layout.content_frame);

        // Custom display must be on for the custom view set below to appear.
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // 커스텀 액션바 설정(레이아웃 설정)
        getSupportActionBar().setCustomView(R.layout.actionbar_custorm2_layout);

        // baseContext 정보 저장
        this.baseContext = getBaseContext();

        // Both views must be found here before any show method runs, because those methods post
        // onto titleView.
        titleView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.text);
        logoView = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.logo);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
}
