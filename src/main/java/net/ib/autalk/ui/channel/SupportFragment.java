/*
 * Offers three support actions and forwards each click to the host through getCallbacks(). Two of
 * them open a web page by address and one opens the problem report screen. The fragment itself is
 * the one click listener, set on all three views once the activity exists, and onClick tells them
 * apart by view id.
 */
package net.ib.autalk.ui.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.ib.autalk.R;
import net.ib.autalk.fragment.ProgressFragment;
import net.ib.autalk.fragmentevent.Event;

/**
 * Support links: the web pages open in WebFragment through Event.open_url_webview, and
 * "report a problem" through Event.open_report_problem.
 */
public class SupportFragment extends ProgressFragment implements View.OnClickListener {
    private static final String TAG = SupportFragment.class.getSimpleName();

    public static SupportFragment newInstance() {
        return new SupportFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_support_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These views exist only after onCreateView, so the listeners are attached here rather
        // than in newInstance.
        getView().findViewById(R.id.privacy_policy).setOnClickListener(this);
        getView().findViewById(R.id.reset_passwd).setOnClickListener(this);
        getView().findViewById(R.id.report_problem).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views other than the three registered fall to default and do nothing.
        switch (v.getId()) {
            case R.id.privacy_policy:
                // The page address is built by appending the page name to a shared base with
                // String.format; the host receives it as a plain string.
                getCallbacks().onFragmentEvent(Event.open_url_webview, String.format("%sPrivacy.php", "https://app.example/"));
                break;
            case R.id.reset_passwd:
                getCallbacks().onFragmentEvent(Event.open_url_webview, String.format("%sResetPasswd.php", "https://app.example/"));
                break;
            case R.id.report_problem:
                // No payload is sent; the event alone tells the host to show the report screen.
                getCallbacks().onFragmentEvent(Event.open_report_problem, null);
                break;
            default:
                break;
        }
    }
}
