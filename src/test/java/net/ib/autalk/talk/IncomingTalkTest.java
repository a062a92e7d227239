package net.ib.autalk.talk;

import static net.ib.autalk.AppHost.ALICE;
import static net.ib.autalk.AppHost.ALICE_PW;
import static net.ib.autalk.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.normetix.service.SipService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ib.autalk.AppHost;
import net.ib.autalk.R;
import net.ib.autalk.SWApplication;
import net.ib.autalk.TalkHost;
import net.ib.autalk.ui.MainActivity;
import net.ib.autalk.ui.MainDummyActivity;
import net.ib.autalk.ui.TalkActivity;
import net.ib.autalk.ui.TalkDummyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.StackCall;
import org.pjsip.pjsua.pjsua;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Talks from other users, from the SIP stand-in server: heard on the channel's own screen, on
 * another screen, with no screen open, while another talk plays, and cut by the watchdog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TalkHost.SyncWakeLock.class)
public class IncomingTalkTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        SWApplication.maxSpeakTime = 60000L;
        AppHost.stop();
    }

    /**
     * True only while pjsua still holds the call and its state field is 5; a call the stack has
     * already dropped comes back null and reads as false instead of throwing.
     */
    private static boolean confirmed(int callId) {
        StackCall call = pjsua.get_call(callId);
        return call != null && call.state == 5;
    }

    /**
     * Joins columns 0 to 3 of row i with '|' so a whole record is compared in one assertEquals,
     * for example "Bob Lee|0|1|F1002"; asking for a row past the end throws
     * IndexOutOfBoundsException.
     */
    private static String row(List<String[]> rows, int i) {
        return String.join("|", rows.get(i)[0], rows.get(i)[1], rows.get(i)[2], rows.get(i)[3]);
    }

    @Test
    public void talkOnTheOpenChannelIsHeardLocksTheButtonAndIsKept() {
        ActivityController<MainActivity> main = TalkHost.loggedIn(ALICE, ALICE_PW, 500);
        // tapRow returns the Intent that tapping the channel's row started, and openTalk builds
        // the TalkActivity from it, so the open screen is Seoul Drivers'.
        ActivityController<TalkActivity> talk = TalkHost.openTalk(main, TalkHost.tapRow(main.get(), 1, "Seoul Drivers"));
        View button = TalkHost.view(talk.get(), R.id.btn_speak);

        // The call id returned here is what confirmed and remoteBye take; the third argument is
        // the id that TalkHost.records later groups the talk under.
        int call = SipService.injectIncomingTalk("Bob Lee", "F1002", "C8100001", null);
        waitFor("answered", () -> confirmed(call));
        waitFor("start tone", () -> TalkHost.played(R.raw.inbound_start));
        // While someone else talks, the button is both disabled and selected; after the bye it
        // must be enabled and not selected.
        waitFor("button locked", () -> !button.isEnabled() && button.isSelected());
        waitFor("speaker's banner", () -> "Bob Lee / Seoul Drivers".equals(TalkHost.banner(talk.get())));
        // Holding the locked button for 600 ms must not place a talk of Alice's own, so the stack
        // still counts only Bob's call.
        TalkHost.touch(button, MotionEvent.ACTION_DOWN);
        AppHost.settle(600);
        TalkHost.touch(button, MotionEvent.ACTION_UP);
        assertEquals("no talk of her own meanwhile", 1, pjsua.call_get_count());

        SipService.remoteBye(call);
        waitFor("finish tone", () -> TalkHost.played(R.raw.inbound_finish));
        waitFor("button free", () -> button.isEnabled() && !button.isSelected());
        waitFor("banner gone", () -> TalkHost.banner(talk.get()) == null);
        // Only one record for the channel, and it is marked read because it played on the open
        // screen.
        List<String[]> rows = TalkHost.records("C8100001");
        assertEquals(1, rows.size());
        assertEquals("heard, so read", "Bob Lee|0|1|F1002", row(rows, 0));
        // Column 5 holds the recording's file path, and the file must be longer than 44 bytes.
        assertTrue(new File(rows.get(0)[5]).length() > 44);
        // No outbound start tone, which shows that the touch above never started a talk.
        assertFalse(TalkHost.played(R.raw.outbound_start));
    }

    @Test
    public void talkOnAnotherScreenShowsABannerThatOpensTheChannel() {
        ActivityController<MainActivity> main = TalkHost.loggedIn(ALICE, ALICE_PW, 500);
        // Only looks up the channel's row, without tapping it, so the main screen stays in front
        // and the talk can show there only as a banner.
        TalkHost.row(main.get(), 1, "Seoul Drivers");
        int bob = SipService.injectIncomingTalk("Bob Lee", "F1002", "C8100001", null);
        waitFor("banner", () -> "Bob Lee / Seoul Drivers".equals(TalkHost.banner(main.get())));
        // The row's ani view turns VISIBLE while the channel has a talk, and it must go back to
        // GONE after the bye.
        waitFor("the channel's row shows the talk", () ->
                TalkHost.row(main.get(), 1, "Seoul Drivers").findViewById(R.id.ani).getVisibility() == View.VISIBLE);
        SipService.remoteBye(bob);
        waitFor("banner gone", () -> TalkHost.banner(main.get()) == null);
        waitFor("the row's talk gone", () ->
                TalkHost.row(main.get(), 1, "Seoul Drivers").findViewById(R.id.ani).getVisibility() == View.GONE);

        // A second talk on the same channel, after the first banner cleared, must raise a new
        // banner.
        int erin = SipService.injectIncomingTalk("Erin Yoon", "F1006", "C8100001", null);
        waitFor("banner", () -> "Erin Yoon / Seoul Drivers".equals(TalkHost.banner(main.get())));
        // Clicking the banner starts the channel's screen; nextStartedAnywhere returns that Intent
        // and openTalk builds the TalkActivity from it.
        TalkHost.bannerView(main.get()).performClick();
        ActivityController<TalkActivity> talk = TalkHost.openTalk(main, AppHost.nextStartedAnywhere(main.get()));
        assertEquals("Seoul Drivers", TalkHost.text(talk.get(), R.id.tv_title));
        View button = TalkHost.view(talk.get(), R.id.btn_speak);
        // Erin is still talking when the screen opens, so the screen has to pick up the talk under
        // way and lock the button at once.
        waitFor("button locked while Erin talks", () -> !button.isEnabled());
        SipService.remoteBye(erin);
        waitFor("button free", () -> button.isEnabled() && !button.isSelected());
        // Both Bob's talk and Erin's talk are kept for the channel.
        assertEquals(2, TalkHost.records("C8100001").size());
    }

    @Test
    public void talkWithNoScreenShowsANotificationThatOpensTheTalkScreen() {
        ActivityController<MainActivity> main = TalkHost.loggedIn(ALICE, ALICE_PW, 500);
        TalkHost.row(main.get(), 1, "Seoul Drivers");
        // Pausing and stopping the main activity leaves no screen of the app in front, so the talk
        // is announced by a notification instead of a banner.
        main.pause().stop();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        int call = SipService.injectIncomingTalk("Bob Lee", "F1002", "C8100001", null);
        // The test expects the talk notification under id 10, and it polls until one is posted
        // there.
        waitFor("notification", () -> shadowOf(notifications).getNotification(10) != null);
        Notification shown = shadowOf(notifications).getNotification(10);
        // The content text is the channel name in brackets, then the speaker's name, then the
        // is_talking string.
        assertEquals("[Seoul Drivers] Bob Lee " + AppHost.string(R.string.is_talking), shadowOf(shown).getContentText());
        assertTrue(TalkHost.played(R.raw.inbound_start));

        // getSavedIntent gives the Intent the notification's PendingIntent would send. Started
        // with it, TalkDummyActivity must finish at once and start the talk screen, which openTalk
        // builds with no main controller behind it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        ActivityController<TalkDummyActivity> dummy = Robolectric.buildActivity(TalkDummyActivity.class, tap).setup();
        assertTrue(dummy.get().isFinishing());
        ActivityController<TalkActivity> talk = TalkHost.openTalk(null, shadowOf(dummy.get()).getNextStartedActivity());
        assertEquals("Seoul Drivers", TalkHost.text(talk.get(), R.id.tv_title));
        waitFor("speaker's banner", () -> "Bob Lee / Seoul Drivers".equals(TalkHost.banner(talk.get())));
        View button = TalkHost.view(talk.get(), R.id.btn_speak);
        waitFor("button locked", () -> !button.isEnabled());

        SipService.remoteBye(call);
        waitFor("button free", () -> button.isEnabled());
        // With no main screen under this talk screen, pressing Up must start MainDummyActivity.
        shadowOf(talk.get()).clickMenuItem(android.R.id.home);
        assertEquals("up from a talk opened by a notification goes to the main screen",
                MainDummyActivity.class.getName(), AppHost.nextStartedAnywhere(talk.get()).getComponent().getClassName());
    }

    @Test
    public void talksArrivingDuringAnotherAreKeptUnreadAndPlayedInOrderOnce() {
        // Both Erin and Carol must be answered while Bob's talk is still playing, so both arrive
        // during another talk.
        ActivityController<MainActivity> main = TalkHost.loggedIn(ALICE, ALICE_PW, 1500);
        TalkHost.row(main.get(), 1, "Seoul Drivers");
        int bob = SipService.injectIncomingTalk("Bob Lee", "F1002", "C8100001", null);
        waitFor("bob heard", () -> "Bob Lee / Seoul Drivers".equals(TalkHost.banner(main.get())));
        int erin = SipService.injectIncomingTalk("Erin Yoon", "F1006", "C8100001", null);
        waitFor("erin answered", () -> confirmed(erin));
        int carol = SipService.injectIncomingTalk("Carol Choi", "F1004", "C8100002", null);
        waitFor("carol answered", () -> confirmed(carol));
        SipService.remoteBye(erin);
        SipService.remoteBye(carol);
        // Talks that arrive while another plays are stored with the read flag 0, and of the three
        // talks only Bob's start tone plays.
        waitFor("kept unread", () -> TalkHost.records("C8100001").size() == 1 && TalkHost.records("C8100002").size() == 1);
        assertEquals("Erin Yoon|0|0|F1006", row(TalkHost.records("C8100001"), 0));
        assertEquals("Carol Choi|0|0|F1004", row(TalkHost.records("C8100002"), 0));
        assertEquals("only Bob was heard", 1, TalkHost.playCount(R.raw.inbound_start));

        // Bob stops; while Erin's talk plays back, Dan talks to Alice directly.
        SipService.remoteBye(bob);
        // shown keeps each banner view the poll has seen and banners keeps its text, so each
        // played-back talk is counted once, however many times the poll sees it.
        List<View> shown = new ArrayList<>();
        List<String> banners = new ArrayList<>();
        waitFor("played back", () -> {
            View view = TalkHost.bannerView(main.get());
            String banner = TalkHost.banner(main.get());
            // A new entry needs a banner that is not Bob's and a view that is not the same object
            // as the last one recorded. Views are compared by identity, so the same text shown
            // twice in new views still counts twice.
            if (view != null && !banner.startsWith("Bob") && (shown.isEmpty() || shown.get(shown.size() - 1) != view)) {
                shown.add(view);
                banners.add(banner);
                // On the first banner played back, Dan talks with his own id as the target (a
                // direct talk) and hangs up 500 ms later, so his talk arrives while the playback
                // is going on.
                if (banners.size() == 1) {
                    int dan = SipService.injectIncomingTalk("Dan Jung", "F1005", "F1005", null);
                    AppHost.settle(500);
                    SipService.remoteBye(dan);
                }
            }
            // Done when three banners have been seen, none is showing now, and Dan's one record is
            // marked read.
            return banners.size() >= 3 && banner == null && TalkHost.records("F1005").size() == 1
                    && TalkHost.records("F1005").get(0)[2].equals("1");
        });
        // Dan arrived during Erin's playback, yet his talk plays after Carol's, which was kept
        // before he arrived.
        assertEquals(Arrays.asList("Erin Yoon / Seoul Drivers", "Carol Choi / Han River Cyclists", "Dan Jung / Direct Talk"),
                banners);
        List<String[]> seoul = TalkHost.records("C8100001");
        // After playback, Erin's record is listed before Bob's, and Erin's, Bob's and Carol's are
        // all marked read.
        assertEquals("Erin Yoon|0|1|F1006", row(seoul, 0));
        assertEquals("Bob Lee|0|1|F1002", row(seoul, 1));
        assertEquals("Carol Choi|0|1|F1004", row(TalkHost.records("C8100002"), 0));
    }

    @Test
    public void silentOrOverlongTalksAreHungUpAndStillKept() {
        ActivityController<MainActivity> main = TalkHost.loggedIn(ALICE, ALICE_PW, 500);
        int bob = SipService.injectIncomingTalk("Bob Lee", "F1002", "C8100001", null);
        waitFor("answered", () -> confirmed(bob));
        // Silent for 2.5 s, then talking for 1.5 s, then silent. The wait's message puts the limit
        // at five silent seconds. If the earlier 2.5 s still counted, the hang-up would come about
        // 1 s after the last silence (5 − 2.5 − 1.5). More than 3.5 s shows that the count started
        // over.
        SipService.setRemoteTalking(bob, false);
        AppHost.settle(2500);
        SipService.setRemoteTalking(bob, true);
        AppHost.settle(1500);
        SipService.setRemoteTalking(bob, false);
        long silent = System.currentTimeMillis();
        waitFor("hung up after five silent seconds", () -> pjsua.get_call(bob) == null);
        assertTrue("talking again restarts the silence", System.currentTimeMillis() - silent > 3500);
        // A talk ended by the watchdog is still kept, and marked read.
        waitFor("kept", () -> TalkHost.records("C8100001").size() == 1);
        assertEquals("Bob Lee|0|1|F1002", row(TalkHost.records("C8100001"), 0));

        // With the longest talk cut to 1500 ms, Erin's call must be dropped no sooner than 1500 ms
        // after it was injected.
        SWApplication.maxSpeakTime = 1500;
        long start = System.currentTimeMillis();
        int erin = SipService.injectIncomingTalk("Erin Yoon", "F1006", "C8100002", null);
        waitFor("hung up at the longest talk", () -> pjsua.get_call(erin) == null);
        assertTrue(System.currentTimeMillis() - start >= 1500);
        waitFor("kept", () -> TalkHost.records("C8100002").size() == 1);
        assertEquals("Erin Yoon|0|1|F1006", row(TalkHost.records("C8100002"), 0));
        // The watchdog's hang-up must also clear the banner on the main screen.
        waitFor("banner gone", () -> TalkHost.banner(main.get()) == null);
    }
}
