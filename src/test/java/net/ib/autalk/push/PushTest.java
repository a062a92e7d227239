/*
 * Checks how the logged-in app reacts to what servers send on their own: GCM pushes and SIP system
 * messages. push() drains services already started, sends the RECEIVE broadcast, idles the main
 * looper, requires the next started service to be GcmIntentService and runs it by hand, since
 * Robolectric records started services without running them. asUser makes a server call as another
 * user to cause the change a push then reports, and has() and tab() read the outcome from the
 * provider and from the main screen's pager.
 */
package net.ib.autalk.push;

import static net.ib.autalk.AppHost.ALICE;
import static net.ib.autalk.AppHost.ALICE_PW;
import static net.ib.autalk.AppHost.fragment;
import static net.ib.autalk.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;

import com.google.gson.JsonObject;
import com.normetix.api.ISipService;
import com.normetix.service.SipService;


import net.ib.autalk.AppHost;
import net.ib.autalk.ListHost;
import net.ib.autalk.R;
import net.ib.autalk.TalkHost;
import net.ib.autalk.controller.GcmIntentService;
import net.ib.autalk.provider.contract.ChannelContract;
import net.ib.autalk.provider.contract.FriendContract;
import net.ib.autalk.ui.MainActivity;
import net.ib.autalk.ui.channel.MainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** What the servers send on their own: pushes (GCM) and the SIP server's system messages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TalkHost.SyncWakeLock.class)
public class PushTest {

    /**
     * The Robolectric application, used for broadcasts, the content resolver and its record of
     * started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** Another user's app calls the server: logs in as that user, then makes the call. */
    private static void asUser(String email, String password, String call, String... params) {
        // Logs in a separate session with the given credentials and requires the call to report
        // Success, printing the whole answer on failure.
        JsonObject answer = ListHost.api(ListHost.sessionOf(email, password), call, params);
        assertTrue(answer.toString(), answer.get("Success").getAsBoolean());
    }

    /** The server's push reaches the device as the RECEIVE broadcast; the system runs the service it starts. */
    private void push(String action, String message, String from) {
        // The category is the app's package name; the given action goes under extra A next to the
        // title, message and sender id.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("A", action).putExtra("title", "AuTalk").putExtra("message", message).putExtra("from", from);
        // Drains the queue of started services, so the next one read is the one this push starts.
        while (shadowOf(app).getNextStartedService() != null) {
            // services the app started before
        }
        app.sendBroadcast(push);
        // Idling the main looper delivers the broadcast, so the receiver has started its service
        // before the queue is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // startCommand with flags 0 and start id 1 runs the service on the captured intent.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
    }

    /**
     * Scans every row matching the raw selection, which takes no arguments, and reports whether
     * one has exactly this name.
     */
    private boolean has(android.net.Uri uri, String selection, String name) {
        try (Cursor c = app.getContentResolver().query(uri, null, selection, null, null)) {
            while (c.moveToNext()) {
                if (name.equals(c.getString(c.getColumnIndexOrThrow("name")))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int tab(MainActivity activity) {
        // The index of the page the main fragment's ViewPager shows now.
        return ((ViewPager) fragment(activity, MainFragment.class).getView().findViewById(R.id.pager)).getCurrentItem();
    }

    @Test
    public void pushesRefreshTheirListReRegisterAndOpenTheRightTab() throws Exception {
        ActivityController<MainActivity> main = TalkHost.loggedIn(ALICE, ALICE_PW, 500);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Gets the SIP service's AIDL interface from its binder so the test can change the
        // account's registration.
        ISipService sip = ISipService.Stub.asInterface(AppHost.sipBinder());
        TalkHost.row(main.get(), 2, "Bob Lee");
        // Bob is listed and Erin is not yet a friend before any push.
        assertFalse(has(FriendContract.CONTENT_URI, "subtype=2", "Erin Yoon"));

        asUser("erin@autalk.example", "erin1234", "buddyRequest", "U_ID", "F1001", "Type", "R");
        // Registration is dropped first, so the later wait shows the push brought it back.
        sip.setAccountRegistration(0, 0);
        waitFor("registration lapsed", () -> !pjsua.acc_is_registered(0));
        // An F push with Erin's id must refresh the friends list, register SIP again and post a
        // notification.
        push("F", "Erin Yoon accepted your friend request.", "F1006");
        waitFor("Erin among the friends", () -> has(FriendContract.CONTENT_URI, "subtype=2", "Erin Yoon"));
        TalkHost.row(main.get(), 2, "Erin Yoon");
        waitFor("registered again", () -> pjsua.acc_is_registered(0));
        // The notification under id 10 carries the push's message as its text.
        Notification shown = shadowOf(notifications).getNotification(10);
        assertEquals("Erin Yoon accepted your friend request.", shadowOf(shown).getContentText());

        // Main is stopped and a new MainActivity is built from the notification's content intent,
        // as tapping it would do.
        main.pause().stop();
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class,
                shadowOf(shown.contentIntent).getSavedIntent()).setup();
        // This notification must open tab index 2, the friends page.
        waitFor("friends tab", () -> fragment(opened.get(), MainFragment.class) != null && tab(opened.get()) == 2);

        // Bob renames channel C8100002, which is listed under its old name first.
        TalkHost.row(opened.get(), 1, "Han River Cyclists");
        asUser("bob@autalk.example", "bob12345", "chEdit", "CH_ID", "C8100002", "Subject", "Han River Riders",
                "Description", "Weekend rides along the river", "Type", "T");
        // The C push must refresh the channel list, so the new name shows in the list and in the
        // provider.
        push("C", "Han River Riders was changed.", "F1002");
        TalkHost.row(opened.get(), 1, "Han River Riders");
        assertTrue(has(ChannelContract.CONTENT_URI, "type=1", "Han River Riders"));
        shown = shadowOf(notifications).getNotification(10);
        opened.pause().stop();
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class,
                shadowOf(shown.contentIntent).getSavedIntent()).setup();
        // Unlike the friend push, this notification's intent must land on tab index 1.
        waitFor("channels tab", () -> fragment(again.get(), MainFragment.class) != null && tab(again.get()) == 1);
    }

    @Test
    public void systemMessagesFromTheSipServerAreShown() {
        TalkHost.loggedIn(ALICE, ALICE_PW, 500);
        // A pager message from an ordinary user id must raise no toast.
        pjsua.pager("<sip:F1002@autalk.example>", "<sip:F1001@autalk.example>", "text/plain", "hello from Bob");
        AppHost.settle(500);
        assertNull("only the server's SYSTEM user is shown", ShadowToast.getTextOfLatestToast());
        // sendSystemMessage must report it was sent, and its text then becomes the latest toast.
        assertTrue(SipService.sendSystemMessage("Maintenance tonight from 2 to 3 AM."));
        waitFor("shown", () -> "Maintenance tonight from 2 to 3 AM.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
