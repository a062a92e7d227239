package net.ib.autalk.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import net.ib.autalk.R;
import net.ib.autalk.fragment.BrandedActivity;
import net.ib.autalk.fragmentevent.Event;
import net.ib.autalk.fragmentevent.EventListener;
import net.ib.autalk.log.Logger;
import net.ib.autalk.ui.channel.ChannelInfoFragment;
import net.ib.autalk.ui.channel.FriendInfoDialog;
import net.ib.autalk.ui.channel.GuideFragment;
import net.ib.autalk.ui.channel.LoginDialog;
import net.ib.autalk.ui.channel.LoginFragment;
import net.ib.autalk.ui.channel.MainFragment;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.PrefUtils;
import net.ib.autalk.utils.RegistrationIdCallback;

/**
 * The launcher. On the first run it shows the guide until it is closed. Logged out (no pref_id or
 * pref_auth_key) it shows the login screen with the login dialog; logged in, the three tabs of
 * MainFragment, whose SlidingTabLayout lives in the header fragment. It registers for push, and
 * adds the SIP account to the SIP service after login and registers it.
 */
public class MainActivity extends BrandedActivity implements EventListener {
    static final String TAG = MainActivity.class.getSimpleName();

    /**
     * GCM sender id (the project number) the device registers for push with.
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Same flags as MainDummyActivity.start: a running instance is brought to the front.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Holds the SlidingTabLayout (sliding_tabs) that MainFragment binds to its pager.
     */
    public static class HeaderFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_main_header_layout, container, false);
        }
    }

    private View headerFrame;
    private MainFragment mainFragment;
    private Crouton crouton;

    ISipService sipService = null;
    private boolean sipBound = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sipService = ISipService.Stub.asInterface(service);
            Logger.error(TAG, "onServiceConnected");
            registerAccount();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sipService = null;
        }
    };

    public Fragment getHeader() {
        return getSupportFragmentManager().findFragmentById(R.id.header_frame);
    }

    private boolean isLoggedIn() {
        return !TextUtils.isEmpty(PrefUtils.getString(getAppContext(), "pref_id"))
                && !TextUtils.isEmpty(PrefUtils.getString(getAppContext(), "pref_auth_key"));
    }

    /**
     * The push's action as MainFragment's: "C" (channels changed) opens the channel tab (0), "F"
     * (friends changed) the friends tab (1), anything else no tab (-1).
     */
    private int getPushAction(Intent intent) {
        String pushAction = intent.getStringExtra("extra_push_action");
        Logger.error(TAG, "getPushAction = " + pushAction + " from = " + intent.getStringExtra("extra_push_from"));
        if ("C".equals(pushAction)) {
            return 0;
        } else if ("F".equals(pushAction)) {
            return 1;
        }
        return -1;
    }

    private void showStartScreen(int action) {
        if (PrefUtils.getInt(getAppContext(), "pref_guide_closed") != 1) {
            showContent(GuideFragment.newInstance());
        } else if (isLoggedIn()) {
            showContent(MainFragment.newInstance(action));
        } else {
            showLogin();
        }
    }

    private void showLogin() {
        showContent(LoginFragment.newInstance());
        showLoginDialog();
    }

    /**
     * Every fragment but the header is removed, and the pages of the tabs and of the guide, held
     * in their own fragment's manager, go with it, so that nothing of the previous screen stays alive.
     */
    private void showContent(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment header = getHeader();
        for (Fragment f : fm.getFragments()) {
            if (f != null && f != header) {
                ft.remove(f);
            }
        }
        ft.add(R.id.content_frame, fragment).commitAllowingStateLoss();
        setContentMode(fragment);
    }

    /**
     * The header and the menu belong to the tabs only.
     */
    private void setContentMode(Fragment content) {
        mainFragment = content instanceof MainFragment ? (MainFragment) content : null;
        headerFrame.setVisibility(mainFragment != null ? View.VISIBLE : View.GONE);
        supportInvalidateOptionsMenu();
    }

    /**
     * Also called after a failed login, since LoginDialog dismisses itself before it sends the
     * request.
     */
    private void showLoginDialog() {
        String tag = LoginDialog.class.getSimpleName();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.add(LoginDialog.newInstance(), tag).commitAllowingStateLoss();
    }

    private void showInfoDialog(DialogFragment dialog) {
        String tag = dialog.getClass().getSimpleName();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }

        // The back-stack entry lets Back dismiss the dialog. Removing any previous dialog with this
        // tag keeps only one open.
        ft.addToBackStack(null);
        dialog.show(ft, tag);
    }

    /**
     * The bus may deliver the talk on another thread, so the banner is made on the UI thread.
     */
    private void showTalkBanner(final Bundle bundle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // At most one banner: the one showing gives way to the new talk.
                if (crouton != null) {
                    Crouton.clearCroutonsForActivity(MainActivity.this);
                }
                crouton = AppUtils.createCrouton(MainActivity.this, bundle, null);
                crouton.show();
            }
        });
    }

    private void hideTalkBanner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (crouton != null) {
                    crouton.hide();
                    crouton = null;
                }
            }
        });
    }

    /**
     * Back to the login: the account is forgotten, so the next start is logged out too.
     */
    private void logout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PrefUtils.clearAccount(getAppContext());
                hideTalkBanner();
                showLogin();
            }
        });
    }

    /**
     * Registers the SIP account now if the service is connected, else once it connects.
     */
    private void startSip() {
        if (sipService != null) {
            registerAccount();
        } else {
            bindSipService();
        }
    }

    private void bindSipService() {
        if (!sipBound) {
            Intent intent = new Intent("com.normetix.service.SipService");
            // setPackage limits the bind to the service inside this app's package.
            intent.setPackage(getPackageName());
            sipBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindSipService() {
        if (sipBound) {
            unbindService(serviceConnection);
            sipBound = false;
            sipService = null;
        }
    }

    /**
     * Adds the logged-in user's SIP account to the service the first time (its id is kept in
     * pref_account_id), then has the service register it.
     */
    final void registerAccount() {
        if (sipService == null || !isLoggedIn()) {
            return;
        }
        long accountId = PrefUtils.getLong(getAppContext(), "pref_account_id");
        try {
            if (accountId == -1) {
                SipProfile profile = new SipProfile();
                profile.username = PrefUtils.getString(getAppContext(), "pref_id");
                profile.password = PrefUtils.getString(getAppContext(), "pref_pw");
                profile.domain = PrefUtils.getString(getAppContext(), "pref_domain");
                profile.displayName = PrefUtils.getString(getAppContext(), "pref_name");
                accountId = sipService.addAccount(profile);
                PrefUtils.putLong(getAppContext(), "pref_account_id", accountId);
            }
            Logger.error(TAG, "registerAccount accountId = " + accountId);
            sipService.setAccountRegistration((int) accountId, 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFragmentEvent(Event event, Object obj) {
        Logger.error(TAG, "onFragmentEvent event = " + event);
        switch (event) {
            case done_login:
                hideProgress();
                startSip();
                showContent(MainFragment.newInstance(-1));
                break;
            case error_login:
                showLoginDialog();
                break;
            case show_progress_bar:
                showProgress(getString(R.string.loading));
                break;
            case hide_progress_bar:
                hideProgress();
                break;
            case close_guide_event:
                PrefUtils.putInt(getAppContext(), "pref_guide_closed", 1);
                showStartScreen(getPushAction(getIntent()));
                break;
            case change_main_fragment:
                // The sort item depends on the tab.
                supportInvalidateOptionsMenu();
                break;
            case run_driving_mode:
                TalkRoomActivity.start(this, null);
                break;
            case add_channel:
                AddChannelActivity.start(this, null);
                break;
            case add_friend:
                AddFriendActivity.start(this, null);
                break;
            case show_channel_info:
                showInfoDialog(ChannelInfoFragment.newInstance((String) obj));
                break;
            case show_friend_info:
                showInfoDialog(FriendInfoDialog.newInstance((String) obj, false));
                break;
            case show_talk_banner:
                showTalkBanner((Bundle) obj);
                break;
            case hide_talk_banner:
                hideTalkBanner();
                break;
            case action_logout:
                logout();
                break;
            case action_reg:
                startSip();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_layout);
        headerFrame = findViewById(R.id.header_frame);

        if (savedInstanceState == null) {
            // Added before the content, so its view exists when MainFragment looks up the tabs.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.header_frame, new HeaderFragment())
                    .commit();
            showStartScreen(getPushAction(getIntent()));
        } else {
            setContentMode(getSupportFragmentManager().findFragmentById(R.id.content_frame));
        }

        if (AppUtils.checkPlayServices(this)) {
            AppUtils.initGcm(getApplicationContext(), SENDER_ID, new RegistrationIdCallback() {
                @Override
                public void onRegistrationId(String regId) {
                    Logger.debug(TAG, "onRegistrationId regId = " + regId);
                }
            });
        }

        if (isLoggedIn()) {
            startSip();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mainFragment != null) {
            getMenuInflater().inflate(R.menu.main_menu, menu);
            // showSortMenu sorts the channel and friends tabs only.
            menu.findItem(R.id.ic_sort).setVisible(mainFragment.isResumed() && mainFragment.getCurrentTab() != 0);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ic_sort:
                if (mainFragment != null) {
                    mainFragment.showSortMenu();
                }
                return true;
            case R.id.ic_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        Logger.error(TAG, "onDestroy");
        unbindSipService();

        if (crouton != null) {
            Crouton.clearCroutonsForActivity(this);
            crouton = null;
        }
        super.onDestroy();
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
}
