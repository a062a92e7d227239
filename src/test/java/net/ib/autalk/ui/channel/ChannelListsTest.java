/*
 * Drives the main screen's nearby tab (pager index 0) and my-channels tab (index 1) against the
 * stub server, reading rows back through the list helpers and checking server state with direct
 * API calls. Each test starts the host in setUp and stops it in tearDown, logs in, and switches
 * the pager with tab(). Because lists fill only after server replies, every check first waits with
 * waitFor. Section strings take the form "header: name, name; header: name", and column() joins
 * one field of every row with ", ".
 */
package net.ib.autalk.ui.channel;

import static net.ib.autalk.AppHost.ALICE;
import static net.ib.autalk.AppHost.ALICE_PW;
import static net.ib.autalk.AppHost.fragment;
import static net.ib.autalk.AppHost.lastToast;
import static net.ib.autalk.AppHost.string;
import static net.ib.autalk.AppHost.waitFor;
import static net.ib.autalk.ListHost.api;
import static net.ib.autalk.ListHost.column;
import static net.ib.autalk.ListHost.names;
import static net.ib.autalk.ListHost.row;
import static net.ib.autalk.ListHost.sections;
import static net.ib.autalk.ListHost.session;
import static net.ib.autalk.ListHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;

import net.ib.autalk.AppHost;
import net.ib.autalk.ListHost;
import net.ib.autalk.R;
import net.ib.autalk.fragment.RecyclerListFragment;
import net.ib.autalk.ui.AddChannelActivity;
import net.ib.autalk.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/**
 * The nearby and my-channels tabs: what they list, receiving on and off, leaving by long press.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelListsTest {

    /**
     * The header labels come from resources, so the expected section strings follow whatever text
     * the app shows.
     */
    private static final String SEEN_HERE = string(R.string.driving_channel_header_title1);
    private static final String SEEN_BEFORE = string(R.string.driving_channel_header_title2);

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * Jumps the pager to the page without animation, so that page's fragment is in place when its
     * RecyclerView is read; callers still wait for the adapter to fill.
     */
    static RecyclerView tab(MainActivity main, int tab, Class<? extends RecyclerListFragment> type) {
        ((ViewPager) fragment(main, MainFragment.class).getView().findViewById(R.id.pager)).setCurrentItem(tab, false);
        return fragment(main, type).recyclerView;
    }

    /**
     * Scans the session's JoinedCH array for a matching CH_ID and returns null when the channel is
     * not joined; the receive flag is then read as the server holds it, not as the row draws it.
     */
    private static JsonObject joined(String id) {
        for (com.google.gson.JsonElement e : api(session(), "chList").getAsJsonArray("JoinedCH")) {
            if (e.getAsJsonObject().get("CH_ID").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void nearbyTabListsTheChannelsHereAndTheOnesVisitedBefore() {
        // The device is placed before login, so the first nearby load already uses this position,
        // where the stub reports Seoul City Hall as current and Gangnam Station as visited before,
        // 8.8km away.
        ListHost.deviceAt(37.5663, 126.9779);
        MainActivity main = ListHost.loggedIn(ALICE, ALICE_PW).get();
        RecyclerView list = tab(main, 0, NeighborhoodFragment.class);
        waitFor("City Hall", () -> column(list, "name").equals("Seoul City Hall, Gangnam Station"));
        assertEquals(SEEN_HERE + ": Seoul City Hall; " + SEEN_BEFORE + ": Gangnam Station", sections(list, "name"));
        assertEquals(string(R.string.distance) + " : 8.8km", text(row(list, "name", "Gangnam Station"), R.id.tv_time));

        // After the move, the previous current channel drops into the visited-before section
        // behind the older entry.
        ListHost.deviceMovesTo(35.1587, 129.1604);
        waitFor("Haeundae", () -> column(list, "name").startsWith("Haeundae Beach"));
        assertEquals(SEEN_HERE + ": Haeundae Beach; " + SEEN_BEFORE + ": Gangnam Station, Seoul City Hall",
                sections(list, "name"));

        // With the server stopped, the leave fails: the wait dialog must appear and then close on
        // its own, a toast must explain the failure, and the row must stay listed.
        StubServer.stop();
        leave(fragment(main, NeighborhoodFragment.class), "Gangnam Station");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor("a failed leave ends its wait", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(lastToast().isEmpty());
        assertTrue(column(list, "name").contains("Gangnam Station"));
    }

    @Test
    public void myChannelsTabListsInvitedAndJoinedChannelsThenByFirstLetter() {
        MainActivity main = ListHost.loggedIn(ALICE, ALICE_PW).get();
        RecyclerView list = tab(main, 1, ChannelListFragment.class);
        // Five rows: two invitations and three joined channels, each group under its own header.
        waitFor("channels", () -> list.getAdapter().getItemCount() == 5);
        assertEquals(string(R.string.invited_channel) + ": Busan Night Riders, Airport Shuttle; "
                + string(R.string.joined_channel) + ": Seoul Drivers, Han River Cyclists, Alice's Family",
                sections(list, "name"));
        // Under an invited channel the time field holds the inviter's name, while a joined channel
        // shows how long ago it was active.
        assertEquals("김민지", text(row(list, "name", "Busan Night Riders"), R.id.tv_time));
        assertEquals("20 min ago", text(row(list, "name", "Seoul Drivers"), R.id.tv_time));

        // Sorting by first letter lists joined channels only, so the count drops from 5 to 3 and
        // the invitations leave the list.
        shadowOf(main).clickMenuItem(R.id.ic_sort);
        waitFor("by letter", () -> list.getAdapter().getItemCount() == 3);
        assertEquals("A: Alice's Family; H: Han River Cyclists; S: Seoul Drivers", sections(list, "name"));
    }

    @Test
    public void byLetterLowerCaseJoinsItsCapitalDigitsComeFirstAndHangulLast() {
        // Three more channels, one starting with Hangul, one lower-case and one with a digit,
        // bring the tab to 8 rows and the sorted view to 6.
        for (String name : new String[] {"부산 Riders", "alpha", "9 Lives"}) {
            api(ListHost.sessionOf(ALICE, ALICE_PW), "chCreate", "Subject", name, "Description", "", "Type", "T");
        }
        MainActivity main = ListHost.loggedIn(ALICE, ALICE_PW).get();
        RecyclerView list = tab(main, 1, ChannelListFragment.class);
        waitFor("channels", () -> list.getAdapter().getItemCount() == 8);
        shadowOf(main).clickMenuItem(R.id.ic_sort);
        waitFor("by letter", () -> list.getAdapter().getItemCount() == 6);
        // Expected grouping: the lower-case name joins the capital A section after the existing
        // entry, the digit goes under "#" ahead of every letter, and Hangul comes last under its
        // initial consonant.
        assertEquals("#: 9 Lives; A: Alice's Family, alpha; H: Han River Cyclists; S: Seoul Drivers; ㅂ: 부산 Riders",
                sections(list, "name"));
    }

    @Test
    public void receivingTurnsOffAndOnForNearbyAndJoinedChannels() {
        ListHost.deviceAt(37.5663, 126.9779);
        MainActivity main = ListHost.loggedIn(ALICE, ALICE_PW).get();
        RecyclerView nearby = tab(main, 0, NeighborhoodFragment.class);
        // A selected switch means receiving is on.
        View hall = row(nearby, "name", "Seoul City Hall").findViewById(R.id.onoff_btn);
        assertTrue(hall.isShown() && hall.isSelected());
        hall.performClick();
        // The receive column "0, 1" means the first row is off and the second is still on.
        waitFor("City Hall off", () -> column(nearby, "receive").equals("0, 1"));
        assertFalse(row(nearby, "name", "Seoul City Hall").findViewById(R.id.onoff_btn).isSelected());
        // The flag is read back from the server for the same coordinate, to prove the change was
        // sent and not only redrawn.
        JsonObject here = api(session(), "chLocal", "Coordinate", "37.5663,126.9779");
        assertEquals("N", here.getAsJsonArray("CurrentCH").get(0).getAsJsonObject().get("Receive").getAsString());

        RecyclerView mine = tab(main, 1, ChannelListFragment.class);
        waitFor("channels", () -> mine.getAdapter().getItemCount() == 5);
        // An invited channel has no receive switch; only joined channels get one.
        assertEquals(View.GONE, row(mine, "name", "Airport Shuttle").findViewById(R.id.onoff_btn).getVisibility());
        View drivers = row(mine, "name", "Seoul Drivers").findViewById(R.id.onoff_btn);
        assertTrue(drivers.isShown() && drivers.isSelected());
        drivers.performClick();
        waitFor("Seoul Drivers off", () -> !row(mine, "name", "Seoul Drivers").findViewById(R.id.onoff_btn).isSelected());
        // C8100001 is the id under which the server lists Seoul Drivers, as this check and the one
        // after it read it.
        assertEquals("N", joined("C8100001").get("Receive").getAsString());
        row(mine, "name", "Seoul Drivers").findViewById(R.id.onoff_btn).performClick();
        waitFor("Seoul Drivers on", () -> row(mine, "name", "Seoul Drivers").findViewById(R.id.onoff_btn).isSelected());
        assertEquals("Y", joined("C8100001").get("Receive").getAsString());
    }

    /**
     * The long press must open the fragment's action mode, because the remove item is run from
     * that mode's menu; a row where long press starts no mode cannot be left this way.
     */
    private static void leave(RecyclerListFragment list, String name) {
        row(list.recyclerView, "name", name).performLongClick();
        list.actionMode.getMenu().performIdentifierAction(R.id.ic_remove, 0);
    }

    @Test
    public void longPressLeavesAChannelFromMyChannelsNearbyHistoryAndSearch() {
        ListHost.deviceAt(37.5663, 126.9779);
        ActivityController<MainActivity> main = ListHost.loggedIn(ALICE, ALICE_PW);
        RecyclerView nearby = tab(main.get(), 0, NeighborhoodFragment.class);
        waitFor("nearby", () -> nearby.getAdapter().getItemCount() == 2);
        row(nearby, "name", "Seoul City Hall").performLongClick();
        // The channel the device is in now cannot be left by long press, so no action mode starts
        // for it.
        assertEquals(null, fragment(main.get(), NeighborhoodFragment.class).actionMode);
        leave(fragment(main.get(), NeighborhoodFragment.class), "Gangnam Station");
        waitFor("history left", () -> column(nearby, "name").equals("Seoul City Hall"));

        ChannelListFragment channels = fragment(main.get(), ChannelListFragment.class);
        RecyclerView mine = tab(main.get(), 1, ChannelListFragment.class);
        waitFor("channels", () -> mine.getAdapter().getItemCount() == 5);
        row(mine, "name", "Seoul Drivers").performLongClick();
        assertEquals(string(R.string.action_remove), channels.actionMode.getMenu().findItem(R.id.ic_remove).getTitle());
        // Cancel closes the action mode without leaving, so Seoul Drivers stays joined.
        channels.actionMode.getMenu().performIdentifierAction(R.id.ic_cancel, 0);
        leave(channels, "Han River Cyclists");
        waitFor("left", () -> !column(mine, "name").contains("Han River Cyclists"));
        assertEquals("Seoul Drivers, Alice's Family", names(api(session(), "chList"), "JoinedCH", "Subject"));

        // The tabs are stopped before the add screen is built on top of them.
        main.pause().stop();
        AddChannelActivity add = Robolectric.buildActivity(AddChannelActivity.class,
                new Intent(main.get(), AddChannelActivity.class)).setup().get();
        ChannelSearchFragment search = fragment(add, ChannelSearchFragment.class);
        // The search lists five entries here; leaving from a result's long press makes it search
        // again with four, and the server then keeps one joined channel.
        waitFor("results", () -> search.channels.size() == 5);
        ChannelSearchAndCreateTest.result(search, "Alice's Family").performLongClick();
        search.actionMode.getMenu().performIdentifierAction(R.id.ic_remove, 0);
        waitFor("search again", () -> search.channels.size() == 4);
        assertEquals("Seoul Drivers", names(api(session(), "chList"), "JoinedCH", "Subject"));
    }
}
