/*
 * Shows a single web page in a WebFragment, taking its address from the "extra_url" intent extra.
 * The fragment is created in onCreate and replaced in onNewIntent when a reused instance receives
 * a new address. An analytics session is opened and closed in step with the activity's visibility.
 */
package net.ib.autalk.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import net.ib.autalk.R;
import net.ib.autalk.fragment.BaseActionBarActivity;
import net.ib.autalk.fragmentevent.Event;
import net.ib.autalk.fragmentevent.EventListener;
import net.ib.autalk.ui.channel.WebFragment;

public class WebviewActivity extends BaseActionBarActivity implements EventListener {
	private WebFragment webviewFragment;
	
	public static void start(Context c, String url) {
		Intent i = new Intent(c, WebviewActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// Both onCreate and onNewIntent read the page address back from this extra.
		i.putExtra("extra_url", url);
		c.startActivity(i);
	}
	
	@Override
	public void onFragmentEvent(Event e, Object arg) {
		switch(e) {
		case pressed_home_botton:
			this.finish();
			break;
		}
	}

	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_to_bottom);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("WebviewActivity", "onCreate");

		getSupportActionBar().hide();
        // On entry the screen slides up from the bottom while the previous one fades out, and
        // finish plays the reverse.
        overridePendingTransition(R.anim.slide_in_from_bottom, android.R.anim.fade_out);

        String url = getIntent().getExtras().getString("extra_url");

        String tag = WebFragment.class.getSimpleName();
        webviewFragment = WebFragment.newInstance(url);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, webviewFragment, tag).commit();

	}
	
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e("WebviewActivity", "onNewIntent");

		// A reused instance shows the new intent's page in place of the old one.
		setIntent(intent);
		webviewFragment = WebFragment.newInstance(intent.getExtras().getString("extra_url"));
		// commitAllowingStateLoss is used because onNewIntent can run while the activity's state
		// is already saved, when a plain commit would throw.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, webviewFragment, WebFragment.class.getSimpleName()).commitAllowingStateLoss();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.e("WebviewActivity", "onResume");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The session opened here is ended in onStop, so it spans the time the activity is
		// visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
}
