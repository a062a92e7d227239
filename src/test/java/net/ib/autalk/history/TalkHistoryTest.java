/*
 * Drives a channel's talk history screen under Robolectric. openHistory logs Alice in, opens the
 * Seoul Drivers talk, injects two incoming talks that are each kept as a record, then walks the
 * talk screen's menu into TalkHistoryFragment and caches its inner list view in the list field.
 * The name and playing helpers read rows of that cached list, so they work only after openHistory
 * has run in the same test. setUp starts the app host and tearDown stops it around every test, and
 * menu() reads the talk controller that openHistory sets.
 */
package net.ib.autalk.history;

import static net.ib.autalk.AppHost.ALICE;
import static net.ib.autalk.AppHost.ALICE_PW;
import static net.ib.autalk.AppHost.fragment;
import static net.ib.autalk.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.normetix.service.SipService;

import java.io.File;
import java.util.List;

import net.ib.autalk.AppHost;
import net.ib.autalk.R;
import net.ib.autalk.TalkHost;
import net.ib.autalk.ui.MainActivity;
import net.ib.autalk.ui.TalkActivity;
import net.ib.autalk.ui.channel.TalkHistoryFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A channel's talk history, from its talk screen's menu: the recordings, playing one, deleting one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TalkHost.SyncWakeLock.class)
public class TalkHistoryTest {

    /**
     * Talk screen controller set by openHistory; menu() and the waits read it, so it is null until
     * openHistory has run.
     */
    private ActivityController<TalkActivity> talk;
    /**
     * The ListView wrapped by the history's sticky list; the tests expect the newest kept talk at
     * child 0.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** Two talks heard on Seoul Drivers, then its history from the menu: members, then talk history. */
    private TalkHistoryFragment openHistory() {
        ActivityController<MainActivity> main = TalkHost.loggedIn(ALICE, ALICE_PW, 1500);
        talk = TalkHost.openTalk(main, TalkHost.tapRow(main.get(), 1, "Seoul Drivers"));
        // Each pair is a caller's display name and id; both talks go to channel C8100001, Bob
        // first, then Erin.
        for (String[] who : new String[][] {{"Bob Lee", "F1002"}, {"Erin Yoon", "F1006"}}) {
            int call = SipService.injectIncomingTalk(who[0], who[1], "C8100001", null);
            waitFor("heard", () -> TalkHost.banner(talk.get()) != null);
            SipService.remoteBye(call);
            // The record list must be non-empty and its last entry must name this caller, so the
            // second pass cannot be satisfied by Bob's record left from the first.
            waitFor("kept", () -> TalkHost.banner(talk.get()) == null && TalkHost.records("C8100001").size() > 0
                    && TalkHost.records("C8100001").get(TalkHost.records("C8100001").size() - 1)[0].equals(who[0]));
            AppHost.settle(300);
        }
        // The info item must be visible before it is clicked; the click brings up the members
        // view, whose menu adds the talk history item the next wait looks for.
        assertTrue(menu().findItem(R.id.ic_info).isVisible());
        shadowOf(talk.get()).clickMenuItem(R.id.ic_info);
        waitFor("members", () -> menu().findItem(R.id.ic_talking_history) != null);
        assertTrue(menu().findItem(R.id.ic_talking_history).isVisible());
        shadowOf(talk.get()).clickMenuItem(R.id.ic_talking_history);
        // Waits for two child rows, so both records are laid out before rows are read by child
        // index.
        waitFor("history", () -> fragment(talk.get(), TalkHistoryFragment.class) != null
                && fragment(talk.get(), TalkHistoryFragment.class).stickyList.getWrappedList().getChildCount() == 2);
        TalkHistoryFragment history = fragment(talk.get(), TalkHistoryFragment.class);
        list = history.stickyList.getWrappedList();
        return history;
    }

    /** The options menu the talk screen builds now. */
    private Menu menu() {
        // Builds a new menu from a PopupMenu and lets the activity fill it, so each call reflects
        // the activity's state at that moment.
        Menu menu = new PopupMenu(talk.get(), talk.get().getWindow().getDecorView()).getMenu();
        talk.get().onCreateOptionsMenu(menu);
        return menu;
    }

    private String name(int row) {
        // row is a child index of the ListView, so it counts the rows on screen, not adapter
        // positions.
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_subject)).getText().toString();
    }

    private boolean playing(int row) {
        // A row counts as playing while its R.id.ani view is visible.
        return list.getChildAt(row).findViewById(R.id.ani).getVisibility() == View.VISIBLE;
    }

    @Test
    public void historyListsTheTalksAndPlaysAndStopsOne() {
        openHistory();
        assertEquals("Erin Yoon", name(0));
        assertEquals("Bob Lee", name(1));

        // Bob's play button toggles: the first click starts playback, the second, 300 ms later,
        // stops it.
        list.getChildAt(1).findViewById(R.id.onoff_btn).performClick();
        waitFor("playing", () -> playing(1));
        AppHost.settle(300);
        list.getChildAt(1).findViewById(R.id.onoff_btn).performClick();
        waitFor("stopped", () -> !playing(1));
        // Waits well past the stop, so a playback that started again would fail the check that
        // neither row plays.
        AppHost.settle(1600);
        assertFalse(playing(0) || playing(1));

        list.getChildAt(0).findViewById(R.id.onoff_btn).performClick();
        waitFor("playing", () -> playing(0));
        // Nothing clicks Erin's row again, so the second wait ends only when her recording stops
        // on its own.
        waitFor("played to the end", () -> !playing(0));

        // A talk kept while the history shows joins it at the top.
        int call = SipService.injectIncomingTalk("Bob Lee", "F1002", "C8100001", null);
        waitFor("heard", () -> TalkHost.banner(talk.get()) != null);
        SipService.remoteBye(call);
        // Three rows with Bob at child 0 show the new record joined the shown list without
        // reopening the history.
        waitFor("listed", () -> list.getChildCount() == 3 && name(0).equals("Bob Lee"));
    }

    @Test
    public void longPressDeletesARecordingAndItsFile() {
        TalkHistoryFragment history = openHistory();
        List<String[]> before = TalkHost.records("C8100001");
        // Index 5 of a record array is read as its file path; entry 0 is Bob's, kept first.
        File bobs = new File(before.get(0)[5]);
        assertTrue(bobs.exists());

        View row = list.getChildAt(1);
        // The press point is a quarter across and halfway down row 1, taken from the row's own
        // bounds.
        float x = row.getWidth() / 4f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent first; holding it until the fragment's actionMode appears makes
        // it a long press, and the UP follows with the same down time.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        waitFor("long press", () -> history.actionMode != null);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The remove item is fired through MenuBuilder.performItemAction on the action mode's
        // menu.
        Menu actions = history.actionMode.getMenu();
        ((MenuBuilder) actions).performItemAction(actions.findItem(R.id.ic_remove), 0);

        waitFor("row gone", () -> list.getChildCount() == 1);
        assertEquals("Erin Yoon", name(0));
        // Bob's file is gone while Erin's record and file stay, so the delete touched only the
        // pressed row.
        assertFalse(bobs.exists());
        List<String[]> after = TalkHost.records("C8100001");
        assertEquals(1, after.size());
        assertEquals("Erin Yoon", after.get(0)[0]);
        assertTrue(new File(after.get(0)[5]).exists());
    }
}
