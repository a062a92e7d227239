/*
 * Runs start-up and account flows under Robolectric as a new user meets them: the first-run guide,
 * login and what it refuses, the password reset page, push and SIP account registration, and the
 * main screen's add button, settings and sort menus. Checks read shared preferences through
 * PrefUtils, the channel and friend tables through the content resolver, and started screens
 * through the Intents that shadowOf and AppHost.nextStartedAnywhere return. viewAnew detaches and
 * reattaches a fragment so its view is built again on the same instance. shownIn then requires a
 * page's view to sit inside the new pager, so the check fails if the pages still hang off the old
 * view.
 */
package net.ib.autalk.ui;

import static net.ib.autalk.AppHost.ALICE;
import static net.ib.autalk.AppHost.ALICE_PW;
import static net.ib.autalk.AppHost.fragment;
import static net.ib.autalk.AppHost.lastToast;
import static net.ib.autalk.AppHost.string;
import static net.ib.autalk.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfileState;

import java.util.ArrayList;
import java.util.List;

import net.ib.autalk.AppHost;
import net.ib.autalk.R;
import net.ib.autalk.adapter.CursorRecyclerAdapter;
import net.ib.autalk.provider.contract.ChannelContract;
import net.ib.autalk.provider.contract.FriendContract;
import net.ib.autalk.ui.channel.ChannelListFragment;
import net.ib.autalk.ui.channel.FriendListFragment;
import net.ib.autalk.ui.channel.GuideFragment;
import net.ib.autalk.ui.channel.GuideSub1Fragment;
import net.ib.autalk.ui.channel.LoginDialog;
import net.ib.autalk.ui.channel.LoginFragment;
import net.ib.autalk.ui.channel.MainFragment;
import net.ib.autalk.ui.channel.WebFragment;
import net.ib.autalk.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start-up and account jobs, from the launcher as a new user runs them, against the stand-in
 * backend and SIP service.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * Runs the query with the raw selection string and no projection, and collects one column as
     * strings in cursor order. The try-with-resources closes the cursor.
     */
    private List<String> column(android.net.Uri uri, String selection, String column) {
        List<String> out = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, null, selection, null, null)) {
            while (c.moveToNext()) {
                out.add(c.getString(c.getColumnIndexOrThrow(column)));
            }
        }
        return out;
    }

    @Test
    public void firstRunShowsTheGuideUntilClosedThenTheLoginScreen() {
        MainActivity activity = AppHost.launch().get();
        GuideFragment guide = fragment(activity, GuideFragment.class);
        assertNotNull(guide);
        View close = guide.getView().findViewById(R.id.close_btn);
        // On the first page of the guide, the close button is hidden.
        assertEquals(View.GONE, close.getVisibility());
        // After the guide's view is built again, its pager must still hold three pages and show
        // the first guide page inside it.
        ViewPager pages = viewAnew(activity, guide);
        assertEquals(3, pages.getAdapter().getCount());
        waitFor("the guide's pages in its new view", () -> shownIn(pages, fragment(activity, GuideSub1Fragment.class)));
        // The earlier close reference belongs to the detached view, so it is looked up again in
        // the new one.
        close = guide.getView().findViewById(R.id.close_btn);

        ((ViewPager) guide.getView().findViewById(R.id.pager)).setCurrentItem(2, false);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        waitFor("login screen", () -> fragment(activity, LoginFragment.class) != null
                && fragment(activity, LoginDialog.class) != null);

        // A second launch skips the guide and goes straight to login, so the closed state outlives
        // the first activity.
        MainActivity again = AppHost.launch().get();
        assertNull(fragment(again, GuideFragment.class));
        assertNotNull(fragment(again, LoginFragment.class));
    }

    @Test
    public void loginShowsTheAccountsChannelsAndFriendsInThreeTabs() {
        MainActivity activity = AppHost.loggedIn(ALICE, ALICE_PW);
        // After login, pref_id holds Alice's user id, F1001.
        assertEquals("F1001", PrefUtils.getString(app, "pref_id"));
        ViewPager pager = (ViewPager) fragment(activity, MainFragment.class).getView().findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The sliding tabs' first child holds one view per tab, so there must be three.
        assertEquals(3, ((android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(R.id.sliding_tabs))
                .getChildAt(0)).getChildCount());

        // Channel and friend rows come into the tables after the second tab is shown, so the test
        // polls the provider instead of reading it at once.
        pager.setCurrentItem(1, false);
        waitFor("my channels", () -> column(ChannelContract.CONTENT_URI, "type=1", "name").contains("Seoul Drivers"));
        waitFor("friends", () -> column(FriendContract.CONTENT_URI, "subtype=2", "name").contains("Bob Lee"));
        assertTrue(column(ChannelContract.CONTENT_URI, "type=1 AND subtype=0", "name").contains("Busan Night Riders"));

        // Rebuilding MainFragment's view must still give three tabs, with the channel list page
        // inside the new pager.
        ViewPager tabs = viewAnew(activity, fragment(activity, MainFragment.class));
        assertEquals(3, tabs.getAdapter().getCount());
        waitFor("the tabs in the new view", () -> shownIn(tabs, fragment(activity, ChannelListFragment.class)));
    }

    /** The fragment's view made anew on the same instance, as on a return from the back stack. */
    private static ViewPager viewAnew(MainActivity activity, Fragment fragment) {
        // commitNow runs each step at once, so the fragment is detached and reattached and its new
        // view exists before getView is read.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        return (ViewPager) fragment.getView().findViewById(R.id.pager);
    }

    private static boolean shownIn(ViewPager pager, Fragment page) {
        return page.getView() != null && page.getView().getParent() == pager;
    }

    @Test
    public void loginRefusesEmptyFieldsShortPasswordsAndAWrongPassword() {
        MainActivity activity = AppHost.launchPastGuide();
        AppHost.submitLogin(activity, "", "secret");
        // An empty email is refused with wrong_email, and an empty or 3-character password with
        // error_min_passwd, all before any request is sent.
        assertEquals(string(R.string.wrong_email), lastToast());
        AppHost.submitLogin(activity, ALICE, "");
        assertEquals(string(R.string.error_min_passwd), lastToast());
        AppHost.submitLogin(activity, ALICE, "abc");
        assertEquals(string(R.string.error_min_passwd), lastToast());
        assertNotNull("no request: the dialog stays", fragment(activity, LoginDialog.class));

        AppHost.submitLogin(activity, ALICE, "not-her-password");
        // The server's refusal text is not fixed here, so the test waits for the toast to change
        // from the password-length message and then only requires it to be non-empty.
        waitFor("the server's refusal", () -> !string(R.string.error_min_passwd).equals(lastToast()));
        assertFalse(lastToast().isEmpty());
        // A refused login stores no id, and the login dialog comes back with no main tabs.
        assertEquals("", PrefUtils.getString(app, "pref_id"));
        waitFor("the dialog again", () -> fragment(activity, LoginDialog.class) != null);
        assertNull(fragment(activity, MainFragment.class));
    }

    @Test
    public void forgottenPasswordOpensTheServersResetPage() {
        MainActivity activity = AppHost.launchPastGuide();
        waitFor("login dialog", () -> fragment(activity, LoginDialog.class) != null);
        fragment(activity, LoginDialog.class).getView().findViewById(R.id.forgot_password_btn).performClick();
        // The reset link starts WebviewActivity, whose WebFragment must load the server's
        // ResetPasswd page.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());

        org.robolectric.android.controller.ActivityController<WebviewActivity> shown =
                Robolectric.buildActivity(WebviewActivity.class, intent).setup();
        WebviewActivity page = shown.get();
        WebFragment web = fragment(page, WebFragment.class);
        WebView view = (WebView) web.getView().findViewById(R.id.webview);
        assertEquals("https://app.example/ResetPasswd.php", shadowOf(view).getLastLoadedUrl());

        // Started again with another page while it is on top: the same screen shows that page.
        WebviewActivity.start(page, "https://app.example/Privacy.php");
        // newIntent hands the new page's Intent to the screen that is already on top. The fragment
        // and WebView are looked up again after a short settle, and must have loaded the Privacy
        // page.
        shown.newIntent(AppHost.nextStartedAnywhere(page));
        AppHost.settle(100);
        WebView again = (WebView) fragment(page, WebFragment.class).getView().findViewById(R.id.webview);
        assertEquals("https://app.example/Privacy.php", shadowOf(again).getLastLoadedUrl());
    }

    @Test
    public void startRegistersForPushAndLoginCreatesAndRegistersTheSipAccount() throws Exception {
        MainActivity activity = AppHost.loggedIn(ALICE, ALICE_PW);
        // pref_gcm_id must fill in with a push id, and pref_account_id must leave -1, which stands
        // for no SIP account yet.
        waitFor("push id", () -> !PrefUtils.getString(app, "pref_gcm_id").isEmpty());
        waitFor("sip account", () -> PrefUtils.getLong(app, "pref_account_id") != -1);

        ISipService sip = ISipService.Stub.asInterface(AppHost.sipBinder());
        int account = (int) PrefUtils.getLong(app, "pref_account_id");
        // Registration counts once the service reports the account active with status code 200.
        // Any exception from the remote call counts as not yet registered, so polling goes on.
        waitFor("registered", () -> {
            try {
                SipProfileState state = sip.getSipProfileState(account);
                return state != null && state.isActive() && state.getStatusCode() == 200;
            } catch (Exception e) {
                return false;
            }
        });
        assertNotNull(activity);
    }

    private static String first(RecyclerView list, String column) {
        // Walks the adapter's cursor from position 0 until moveToPosition fails, and joins every
        // row's value of the column, each followed by a comma, for example "A,H,S,".
        Cursor c = ((CursorRecyclerAdapter<?>) list.getAdapter()).getCursor();
        StringBuilder order = new StringBuilder();
        for (int i = 0; c.moveToPosition(i); i++) {
            order.append(c.getString(c.getColumnIndexOrThrow(column))).append(',');
        }
        return order.toString();
    }

    @Test
    public void mainScreenAddButtonMenuAndSortMenu() {
        MainActivity activity = AppHost.loggedIn(ALICE, ALICE_PW);
        MainFragment main = fragment(activity, MainFragment.class);
        ViewPager pager = (ViewPager) main.getView().findViewById(R.id.pager);
        View add = main.getView().findViewById(R.id.fab);
        // Index i is the screen the add button must start on tab i: the talk room, adding a
        // channel, or adding a friend.
        Class<?>[] screens = {TalkRoomActivity.class, AddChannelActivity.class, AddFriendActivity.class};
        for (int tab = 0; tab < 3; tab++) {
            pager.setCurrentItem(tab, false);
            // The short settle lets the tab switch finish before the add button is clicked.
            AppHost.settle(300);
            add.performClick();
            Intent started = AppHost.nextStartedAnywhere(activity);
            assertEquals(screens[tab].getName(), started.getComponent().getClassName());
        }

        shadowOf(activity).clickMenuItem(R.id.ic_settings);
        assertEquals(SettingsActivity.class.getName(), AppHost.nextStartedAnywhere(activity).getComponent().getClassName());

        pager.setCurrentItem(1, false);
        waitFor("my channels", () -> column(ChannelContract.CONTENT_URI, "type=1", "name").size() >= 5);
        RecyclerView channels = (RecyclerView) fragment(activity, ChannelListFragment.class).getView().findViewById(R.id.list);
        waitFor("channel rows", () -> channels.getAdapter() != null && channels.getAdapter().getItemCount() >= 5);
        // The order of the subtype column is taken before sorting, so a change in it shows that
        // the sort menu took effect. After sorting, the channels' first letters must read A, H, S.
        String bySection = first(channels, "subtype");
        shadowOf(activity).clickMenuItem(R.id.ic_sort);
        waitFor("channels by letter", () -> !first(channels, "subtype").equals(bySection));
        assertEquals("A,H,S,", first(channels, "first_letter"));

        waitFor("friends", () -> column(FriendContract.CONTENT_URI, null, "name").size() >= 4);
        pager.setCurrentItem(2, false);
        RecyclerView friends = (RecyclerView) fragment(activity, FriendListFragment.class).getView().findViewById(R.id.list);
        waitFor("friend rows", () -> friends.getAdapter() != null && friends.getAdapter().getItemCount() >= 4);
        // Friends are checked the same way: the sort menu must change the order of the name
        // column.
        String friendsBySection = first(friends, "name");
        shadowOf(activity).clickMenuItem(R.id.ic_sort);
        waitFor("friends by letter", () -> !first(friends, "name").equals(friendsBySection));
    }
}
