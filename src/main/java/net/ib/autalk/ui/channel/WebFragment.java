/*
 * Creates a fragment that carries a page address in its arguments under extra_url. Once its view
 * exists, it loads that address in a WebView with JavaScript enabled. Its close button sends an
 * event to the host instead of closing the fragment itself.
 */
package net.ib.autalk.ui.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.ib.autalk.R;
import net.ib.autalk.fragment.ProgressFragment;
import net.ib.autalk.fragmentevent.Event;

/**
 * Shows a URL in a WebView. The hosts hide the action bar over this page, so its own close
 * button sends Event.pressed_home_botton.
 */
public class WebFragment extends ProgressFragment {
    private static final String TAG = WebFragment.class.getSimpleName();

    /**
     * The address goes into the arguments Bundle, which the system keeps and restores when it
     * recreates the fragment, unlike a constructor parameter.
     */
    public static WebFragment newInstance(String url) {
        WebFragment webFragment = new WebFragment();

        Bundle args = new Bundle();
        args.putString("extra_url", url);

        webFragment.setArguments(args);
        return webFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getView().findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host decides what closing means; this fragment does not remove itself.
                getCallbacks().onFragmentEvent(Event.pressed_home_botton, null);
            }
        });

        WebView webView = (WebView) getView().findViewById(R.id.webview);
        // Links stay in this page instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Requires the fragment to be created with newInstance; otherwise getArguments() returns
        // null and this line throws.
        webView.loadUrl(getArguments().getString("extra_url"));
    }
}
