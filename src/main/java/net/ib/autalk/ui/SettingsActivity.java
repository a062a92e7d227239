/*
 * Hosts the settings screens in one content frame: a settings list is placed first, and each
 * sub-page is added on top of the page currently shown, which is hidden, with the change pushed on
 * the back stack under the sub-page's class simple name. onBackStackChanged and
 * onCreateOptionsMenu both read the name of the top back-stack entry to pick the title, current
 * page, action-bar visibility and menu, so every push must use the same simple-name strings they
 * compare against. Child fragments ask for navigation and actions through onFragmentEvent. Logout,
 * account deletion and problem reports are POSTed to a server with the stored ID, PW and auth key.
 * A successful logout or deletion clears local preferences, channels, friends and history, and
 * stops the SIP service that onCreate binds and onDestroy unbinds.
 */
package net.ib.autalk.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.normetix.api.ISipService;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.ib.autalk.R;
import net.ib.autalk.api.GsonRequest;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.BaseResponse;
import net.ib.autalk.model.ChannelListResponse;
import net.ib.autalk.fragment.BrandedActivity;
import net.ib.autalk.fragmentevent.Event;
import net.ib.autalk.fragmentevent.EventListener;
import net.ib.autalk.log.Logger;
import net.ib.autalk.model2.ActionEvent;
import net.ib.autalk.model2.ActionEventType;
import net.ib.autalk.model2.ActionType;
import net.ib.autalk.provider.contract.ChannelContract;
import net.ib.autalk.provider.contract.RecordContract;
import net.ib.autalk.provider.contract.FriendContract;
import net.ib.autalk.ui.channel.AccountSettingsFragment;
import net.ib.autalk.ui.channel.AlertSettingsFragment;
import net.ib.autalk.ui.channel.AudioSettingsFragment;
import net.ib.autalk.ui.channel.ChangePasswdDialog;
import net.ib.autalk.ui.channel.HistorySettingsFragment;
import net.ib.autalk.ui.channel.ReportProblemFragment;
import net.ib.autalk.ui.channel.SettingsListFragment;
import net.ib.autalk.ui.channel.SupportFragment;
import net.ib.autalk.ui.channel.WebFragment;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.PrefUtils;
import net.ib.autalk.utils.StorageUtils;

/**
 * Listens to the back stack to retitle the screen after each push or pop, handles the
 * privacy-policy click, and receives the events through which child fragments drive it.
 */
public class SettingsActivity extends BrandedActivity implements FragmentManager.OnBackStackChangedListener, View.OnClickListener, EventListener {
	static final String TAG = SettingsActivity.class.getSimpleName();

	/**
	 * The page each show method hides before adding its own; set on every push and reset in
	 * onBackStackChanged after a pop, so the next push hides the page actually on screen.
	 */
	private Fragment currentFragment;

	private SettingsListFragment settingsFragment;
	private AccountSettingsFragment accountFragment;
	private AudioSettingsFragment audioFragment;
	private AlertSettingsFragment alertFragment;
	private SupportFragment supportFragment;
	/**
	 * Kept so the history wipe thread can ask the open history page to recompute its size.
	 */
	HistorySettingsFragment historyFragment;
	private WebFragment webFragment;
	private ReportProblemFragment reportFragment;
	/**
	 * Lets only one history wipe run at a time; set before the worker thread starts and cleared by
	 * that thread when it finishes.
	 */
	Boolean syncing = false;
	
	/**
	 * Null until onServiceConnected delivers the binder, and again after a disconnect or unbind,
	 * so every caller must check it.
	 */
	ISipService sipService = null;
	/**
	 * True only when bindService reported success; unbindSipService uses it to decide whether
	 * there is anything to unbind.
	 */
	private boolean sipBound = false;
	private ServiceConnection sipConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Turns the raw binder into the AIDL interface so logout can call stop on it.
			sipService = ISipService.Stub.asInterface(service);
			Logger.error(TAG, "onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The bound flag stays set here, so onDestroy still unbinds the connection.
			sipService = null;
		}
	};

	/**
	 * Deletes every record row at once, then on a background thread removes the recording folder
	 * and recreates it empty. modified is true when the history page asked for the wipe and should
	 * refresh; logout passes false because the activity is finishing. A call made while an earlier
	 * wipe is still running does nothing at all, not even the row delete.
	 */
	private void deleteAllHistory(final boolean modified) {
		synchronized (syncing) {
			if (!syncing) {
				syncing = true;
				// A null selection removes all rows of the table.
				getContentResolver().delete(RecordContract.CONTENT_URI, null, null);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							File recordFolder = new File(StorageUtils.recordPath);
							AppUtils.deleteRecursively(recordFolder);
							// The recursive delete takes the folder itself, so it is recreated for
							// later recordings.
							if (recordFolder != null && !recordFolder.exists()) {
								recordFolder.mkdir();
							}

							if (modified) {
								// Waits 400 ms and then asks the history page, if one was ever
								// opened, to recompute its size; this call runs on the worker
								// thread.
								SystemClock.sleep(400);
								if (historyFragment != null) {
									historyFragment.loadHistorySize();
								}
							}
							// Lets the next wipe request through.
							syncing = false;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 * Pushes an in-app web page for url over the current page; the tag lets onBackStackChanged
	 * recognise it and hide the action bar.
	 */
	private void showWebPage(String url) {
		String tag = WebFragment.class.getSimpleName();
		webFragment = WebFragment.newInstance(url);
		// The four animations are enter and exit for this push, then the pop enter and pop exit
		// played when back removes the entry.
		getSupportFragmentManager()
		.beginTransaction()
		.setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out, R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out)
		.add(R.id.content_frame, webFragment, tag)
		.hide(currentFragment)
		.addToBackStack(tag)
		.commit();
		currentFragment = webFragment;
	}
	
	/**
	 * Root page: replace with no back-stack entry, so an empty back stack means the list is on
	 * screen and onBackStackChanged falls into its final branch.
	 */
	private void showSettingsFragment() {
		settingsFragment = SettingsListFragment.newInstance();
		showTitleRes(R.string.action_settings);
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.content_frame, settingsFragment)
		.commit();
		currentFragment = settingsFragment;
		FlurryAgent.onEvent("Settings");
	}

	/**
	 * Same push as showWebPage, except the fragment gets no fragment tag; only the back-stack
	 * entry carries the class name that onBackStackChanged matches.
	 */
	private void showSupportFragment() {
		supportFragment = SupportFragment.newInstance();
		getSupportFragmentManager()
		.beginTransaction()
		.setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out, R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out)
		.add(R.id.content_frame, supportFragment)
		.hide(currentFragment)
		.addToBackStack(SupportFragment.class.getSimpleName())
		.commit();
		currentFragment = supportFragment;
		FlurryAgent.onEvent("Settings Support");
	}

	/**
	 * The new instance is stored in historyFragment, so a later wipe refreshes this page rather
	 * than an earlier one.
	 */
	private void showHistoryFragment() {
		historyFragment = HistorySettingsFragment.newInstance();
		getSupportFragmentManager()
		.beginTransaction()
		.setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out, R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out)
		.add(R.id.content_frame, historyFragment)
		.hide(currentFragment)
		.addToBackStack(HistorySettingsFragment.class.getSimpleName())
		.commit();
		currentFragment = historyFragment;
		FlurryAgent.onEvent("Settings History");
	}

	private void showAlertFragment() {
		alertFragment = AlertSettingsFragment.newInstance();
		getSupportFragmentManager()
		.beginTransaction()
		.setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out, R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out)
		.add(R.id.content_frame, alertFragment)
		.hide(currentFragment)
		.addToBackStack(AlertSettingsFragment.class.getSimpleName())
		.commit();
		currentFragment = alertFragment;
		FlurryAgent.onEvent("Settings Alert");
	}

	/**
	 * Pushes the audio page; unlike its siblings it logs no analytics event.
	 */
	private void showAudioFragment() {
		audioFragment = AudioSettingsFragment.newInstance();
		getSupportFragmentManager()
		.beginTransaction()
		.setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out, R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out)
		.add(R.id.content_frame, audioFragment)
		.hide(currentFragment)
		.addToBackStack(AudioSettingsFragment.class.getSimpleName())
		.commit();
		currentFragment = audioFragment;
	}

	/**
	 * onClickInfo forwards clicks only while this stored instance is visible.
	 */
	private void showAccountFragment() {
		accountFragment = AccountSettingsFragment.newInstance();
		getSupportFragmentManager()
		.beginTransaction()
		.setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out, R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out)
		.add(R.id.content_frame, accountFragment)
		.hide(currentFragment)
		.addToBackStack(AccountSettingsFragment.class.getSimpleName())
		.commit();
		currentFragment = accountFragment;
		FlurryAgent.onEvent("Settings Account");
	}

	/**
	 * Stored so the send menu item can read the text typed into this page.
	 */
	private void showReportFragment() {
		String tag = ReportProblemFragment.class.getSimpleName();
		reportFragment = ReportProblemFragment.newInstance();
		getSupportFragmentManager()
		.beginTransaction()
		.setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out, R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out)
		.add(R.id.content_frame, reportFragment, tag)
		.hide(currentFragment)
		.addToBackStack(tag)
		.commit();
		currentFragment = reportFragment;
		FlurryAgent.onEvent("Settings Report Problem");
	}

	/**
	 * Any earlier dialog under the same tag is removed in the same transaction, so only one is
	 * shown. The null back-stack name makes onBackStackChanged return early when the dialog is
	 * pushed, leaving the title and current page unchanged; popping it exposes the page's own
	 * entry again.
	 */
	private void showChangePasswordDialog() {
		String tag = ChangePasswdDialog.class.getSimpleName();
		FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
		if (prev != null) {
			fragTransaction.remove(prev);
		}
		fragTransaction.addToBackStack(null);

		ChangePasswdDialog changePasswdDialog = ChangePasswdDialog.newInstance();
		changePasswdDialog.show(fragTransaction, tag);
		FlurryAgent.onEvent("Settings Change Password");
	}
	
	/**
	 * Local sign-out: clears stored preferences first, so later requests carry no credentials,
	 * stops the SIP service if connected, deletes all channel and friend rows and all history,
	 * posts a logout action event and closes the screen.
	 */
	final void logout() {
		Logger.error(TAG, "logoutAction");
		PrefUtils.clearPreferences(getAppContext());

		try {
			// With the service not connected there is no binding to stop it through.
			if (getSipService() != null) {
				getSipService().stop();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Null selections remove every row from both tables.
		getContentResolver().delete(ChannelContract.CONTENT_URI, null, null);
		getContentResolver().delete(FriendContract.CONTENT_URI, null, null);
		deleteAllHistory(false);
		AppUtils.postEvent(new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_LOGOUT), true);
		finish();
		FlurryAgent.onEvent("Settings Logout");
	}
	
	/**
	 * Posts the stored ID, PW and auth key; on success runs the same local cleanup as logout,
	 * otherwise shows the server's message. Every path, including a network error, hides the
	 * progress indicator.
	 */
	final void deleteAccount() {
		showProgress(getString(R.string.loading));
		String url = String.format("%s/deleteAccount.php", "https://app.example/API");
		Map<String, String> params = new HashMap<String, String>();
		params.put("ID", PrefUtils.getString(getAppContext(), "pref_id"));
		params.put("PW", PrefUtils.getString(getAppContext(), "pref_pw"));
		params.put("Auth", PrefUtils.getString(getAppContext(), "pref_auth_key"));
		GsonRequest<ChannelListResponse> gsonRequest = new GsonRequest<ChannelListResponse>(Method.POST, url, ChannelListResponse.class, null, new Response.Listener<ChannelListResponse>() {
			@Override
			public void onResponse(ChannelListResponse response) {
				// response
				if (response.isSuccess()) {
					// logout finishes the activity, but the hideProgress call below still runs
					// afterwards.
					logout();
				} else {
					AppUtils.showToast(getAppContext(), response.getErrorMessage());
				}
				hideProgress();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// error
				Logger.logException(error);
				AppUtils.showExceptionToast(getAppContext(), error);
				hideProgress();
			}
		});
		gsonRequest.setParams(params);
		VolleyManager.addToRequestQueue(getAppContext(), gsonRequest);
	}
		
	/**
	 * Starts binding only when no service is held yet. setPackage keeps the action intent inside
	 * this app and makes it explicit, which bindService requires on Android 5.0 and later. The
	 * binder arrives later in onServiceConnected, so sipService is still null when this returns.
	 */
	private void bindSipService() {
		if (sipService == null) {
			Intent sipServiceIntent = new Intent("com.normetix.service.SipService");
			sipServiceIntent.setPackage(getPackageName());
			try {
				// A false result leaves sipBound false, so onDestroy skips the unbind.
				sipBound = bindService(sipServiceIntent, sipConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
				e.printStackTrace();
				sipService = null;
			}
		}
	}
	
	/**
	 * Unbinds only after a successful bind, since unbinding a connection that is not bound throws
	 * IllegalArgumentException. sipService is cleared here because onServiceDisconnected is not
	 * called on a normal unbind.
	 */
	private void unbindSipService(){
        if(sipBound){
            unbindService(sipConnection);
            sipBound = false;
            sipService = null;
        }
	}

	@Override
	public void onFragmentEvent(Event event, Object param) {
		switch (event) {
		case remove_all_history:
			deleteAllHistory(true);
			break;
		case open_report_problem:
			showReportFragment();
			break;
		case pressed_home_botton:
			navigateBackAnimated();
			break;
		case open_url_webview:
			showWebPage((String) param);
			break;
		case show_progress_bar:
			showProgress(getString(R.string.loading));
			break;
		case hide_progress_bar:
			hideProgress();
			break;
		case show_settings_fragment:
			// The list index picks the page: 0 account, 1 alert, 2 history, 3 audio, 4 support;
			// any other value does nothing, so param 2 opens the history page. A null param would
			// fail when it is unboxed.
			switch ((Integer)param) {
			case 0:
				showAccountFragment();
				break;
			case 1:
				showAlertFragment();
				break;
			case 2:
				showHistoryFragment();
				break;
			case 3:
				showAudioFragment();
				break;
			case 4:
				showSupportFragment();
				break;
			}
			break;
		}
	}

	
	/**
	 * Posts the report text with the credentials and device details. On success it pops the report
	 * page and shows a done toast; on failure it shows the server message or the exception. The
	 * send menu item calls this only with non-empty text.
	 */
	public void sendInquiry(String text) {
		showProgress(getString(R.string.loading));
		String url = String.format("%s/reqInquiry.php", "https://app.example/API");

		Map<String, String> params = new HashMap<String, String>();
		params.put("ID", PrefUtils.getString(getAppContext(), "pref_id"));
		params.put("PW", PrefUtils.getString(getAppContext(), "pref_pw"));
		params.put("Auth", PrefUtils.getString(getAppContext(), "pref_auth_key"));
		params.put("OSVer", AppUtils.getOsVersion());
		params.put("AppVer", getString(R.string.version));
		params.put("DeviceToken", AppUtils.getRegistrationId(getAppContext()));
		params.put("DeviceID", AppUtils.getDeviceId(getAppContext()));
		params.put("OS", "Android");
		

		params.put("Text", text);

		GsonRequest<BaseResponse> gsonRequest = new GsonRequest<BaseResponse>(Method.POST, url, BaseResponse.class, null, new Response.Listener<BaseResponse>() {
			@Override
			public void onResponse(BaseResponse response) {
				if (response.isSuccess()) {
					Logger.debug("getChannelInfo success [", new Gson().toJson(response), "]");
					onRequestSucceeded();
					AppUtils.showToast(getAppContext(), R.string.done );
				} else {
					AppUtils.showToast(getAppContext(), response.getErrorMessage());
				}
				hideProgress();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.logException(error);
				AppUtils.showExceptionToast(getAppContext(), error);
				hideProgress();
			}
		});

		gsonRequest.setParams(params);
		VolleyManager.addToRequestQueue(getAppContext(), gsonRequest);
	}

	/**
	 * The inquiry was sent: close the report page and go back to the support page under it.
	 */
	private void onRequestSucceeded() {
		navigateBackAnimated();
	}

	/**
	 * The closing animation is applied after every finish, including the one made by logout.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.anim_window_close_in, R.anim.anim_window_close_out);
	}

	/**
	 * Null until the service connects, so callers must check the result.
	 */
	public ISipService getSipService() {
		return sipService;
	}

	/**
	 * Runs after each push or pop. With entries on the stack it reads the top entry's name, and an
	 * empty or null name (the password dialog) leaves everything as it is. With no entries the tag
	 * stays empty and the last branch restores the list's title and current page. For example,
	 * after pushing Support and then Report and pressing back, the top name is SupportFragment, so
	 * the title becomes support and currentFragment becomes supportFragment.
	 */
	@Override
	public void onBackStackChanged() {
		boolean show = false;
		String tag = "";
	    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
	        FragmentManager fm = getSupportFragmentManager();
	        int entryAt = fm.getBackStackEntryCount() - 1;
	        tag = fm.getBackStackEntryAt(entryAt).getName();
	        Logger.error(TAG, "onBackStackChanged  fragment.getName() = " + tag);
	        if (TextUtils.isEmpty(tag)) {
	        	return;
	        }
	    }

		// Names are compared with class simple names, so they must match the tags used when
		// pushing.
		if (tag.equals(AudioSettingsFragment.class.getSimpleName())) {
			showTitleRes(R.string.audio);
			currentFragment = audioFragment;
			show = true;
		} else if (tag.equals(AlertSettingsFragment.class.getSimpleName())) {
			showTitleRes(R.string.alert);
			currentFragment = alertFragment;
			show = true;
		} else if (tag.equals(AccountSettingsFragment.class.getSimpleName())) {
			showTitleRes(R.string.account);
			currentFragment = accountFragment;
			show = true;
		} else if (tag.equals(SupportFragment.class.getSimpleName())) {
			showTitleRes(R.string.support);
			currentFragment = supportFragment;
			show = true;
		} else if (tag.equals(HistorySettingsFragment.class.getSimpleName())) {
			showTitleRes(R.string.talking_history);
			currentFragment = historyFragment;
			show = true;
		} else if (tag.equals(WebFragment.class.getSimpleName())) {
			showTitleRes(R.string.app_name);
			currentFragment = webFragment;
			// Only the web page hides the action bar; every other page shows it.
			show = false;
		} else if (tag.equals(ReportProblemFragment.class.getSimpleName())) {
			showTitleRes(R.string.report_a_problem);
			currentFragment = reportFragment;
			show = true;
		} else {
			showTitleRes(R.string.action_settings);
			currentFragment = settingsFragment;
			show = true;
		}

		if (show) {
			getSupportActionBar().show();
		} else {
			getSupportActionBar().hide();
		}
		// Rebuilds the menu so onCreateOptionsMenu inflates the items for the new top page.
		supportInvalidateOptionsMenu();
	}
	
	@Override
	public void onClick(View v) {
		// Only the privacy-policy view is handled; it opens the policy page in the in-app web
		// page.
		switch (v.getId()) {
			case R.id.privacy_policy:
				showWebPage(String.format("%sPrivacy.php", "https://app.example/"));
			break;
		}
	}
	
	/**
	 * Forwards the click to the account page only while it exists and is visible; otherwise it is
	 * ignored.
	 */
	public void onClickInfo(View v) {
		if (accountFragment != null && accountFragment.isVisible()) {
			accountFragment.onClick(v);
		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		
		/* ActionBar */
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		getSupportFragmentManager().addOnBackStackChangedListener(this);
		getSupportActionBar().setTitle(R.string.action_settings);

		showSettingsFragment();
		bindSipService();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// The menu follows the top back-stack entry: the account menu, the history menu or the
    	// report menu, and nothing for other pages or for the root list. Returning true displays
    	// the menu even when it is empty.
    	String tag = "";
	    int entryCount = getSupportFragmentManager().getBackStackEntryCount();
	    if (entryCount > 0) {
	        FragmentManager fm = getSupportFragmentManager();
	        int entryAt = fm.getBackStackEntryCount() - 1;
	        tag = fm.getBackStackEntryAt(entryAt).getName();
	        Logger.error(TAG, "onCreateOptionsMenu  fragment.getName() = " + tag);
		    if (tag.equals(AccountSettingsFragment.class.getSimpleName())) {
				getMenuInflater().inflate(R.menu.settings_account_menu, menu);
				// A value of exactly 1 hides the change-password item; any other value shows it.
				if (PrefUtils.getInt(getAppContext(), "pref_is_fb_login") == 1) {
					menu.findItem(R.id.ic_change_passwd).setVisible(false);
				} else {
					menu.findItem(R.id.ic_change_passwd).setVisible(true);
				}
		    } else if (tag.equals(HistorySettingsFragment.class.getSimpleName())) {
				getMenuInflater().inflate(R.menu.settings_history_menu, menu);
		    } else if (tag.equals(ReportProblemFragment.class.getSimpleName())) {
				getMenuInflater().inflate(R.menu.settings_report_menu, menu);
		    }
	    }

	    return true;
	}

	@Override
	protected void onDestroy() {
		unbindSipService();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			navigateBackAnimated();
			break;
		case R.id.ic_change_passwd:
			showChangePasswordDialog();
			break;
		case R.id.ic_logout:
			requestLogout();
			break;
		case R.id.ic_delete_account:
			MaterialDialog.Builder delAccountBuilder = new MaterialDialog.Builder(this);
			delAccountBuilder.title(R.string.app_name)
			.content(R.string.quest_delete_account)
			.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog v) {
					deleteAccount();
					FlurryAgent.onEvent("Settings delete account");
				}
			})
			.positiveText(android.R.string.yes)
			.negativeText(android.R.string.cancel)
			.show();
			break;
		case R.id.delete_all_history:
			MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
			dialogBuilder.title(R.string.app_name)
			.content(R.string.quest_delete_all_history)
			.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog v) {
					deleteAllHistory(true);
					FlurryAgent.onEvent("Settings delete all history");
				}
			})
			.positiveText(android.R.string.yes)
			.negativeText(android.R.string.cancel)
			.show();
			break;
		case R.id.ic_report_send:
			// Stays null until the report page has been opened once.
			if (reportFragment != null) {
				String text = reportFragment.getText();
				if (!TextUtils.isEmpty(text)) {
					sendInquiry(text);
				}
			}
			break;
		}
		return true;
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Server-side logout with the stored credentials. Local cleanup runs only on success, so a
	 * failed request leaves the user signed in. A failed response is logged through
	 * logRegisterFailure and its message is shown.
	 */
	public void requestLogout() {
		showProgress(getString(R.string.loading));
		String url = String.format("%s/userLogout.php", "https://app.example/API");

		Map<String, String> params = new HashMap<String, String>();
		params.put("ID", PrefUtils.getString(getAppContext(), "pref_id"));
		params.put("PW", PrefUtils.getString(getAppContext(), "pref_pw"));
		params.put("Auth", PrefUtils.getString(getAppContext(), "pref_auth_key"));

		GsonRequest<ChannelListResponse> gsonRequest = new GsonRequest<ChannelListResponse>(Method.POST, url, ChannelListResponse.class, null, new Response.Listener<ChannelListResponse>() {
			@Override
			public void onResponse(ChannelListResponse response) {
				if (response.isSuccess()) {
					// logout finishes the activity, but the log line and hideProgress still run
					// afterwards.
					logout();
					Logger.debug("requestLogout success [", new Gson().toJson(response), "]");
				} else {
					response.logRegisterFailure();
					AppUtils.showToast(getAppContext(), response.getErrorMessage());
				}
				hideProgress();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.logException(error);
				AppUtils.showExceptionToast(getAppContext(), error);
				hideProgress();
			}
		});

		gsonRequest.setParams(params);
		VolleyManager.addToRequestQueue(getAppContext(), gsonRequest);
	}
}
