/*
 * Logs in as ALICE under Robolectric against the StubServer that AppHost.start brings up, and
 * checks the friends tab, the user search and the profile screens. Each check is made both on
 * screen and in the server's buddyList reply, fetched through a fresh session for ALICE or for
 * another seeded user. Lists load asynchronously, so the helpers wait for a row count or scroll a
 * row into view and let the UI settle before a test reads it. One test restarts the server on a
 * reseeded temp directory, and tearDown clears the property that points at it.
 */
package net.ib.autalk.ui.channel;

import static net.ib.autalk.AppHost.ALICE;
import static net.ib.autalk.AppHost.ALICE_PW;
import static net.ib.autalk.AppHost.fragment;
import static net.ib.autalk.AppHost.string;
import static net.ib.autalk.AppHost.waitFor;
import static net.ib.autalk.ListHost.api;
import static net.ib.autalk.ListHost.column;
import static net.ib.autalk.ListHost.names;
import static net.ib.autalk.ListHost.row;
import static net.ib.autalk.ListHost.sections;
import static net.ib.autalk.ListHost.session;
import static net.ib.autalk.ListHost.sessionOf;
import static net.ib.autalk.ListHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.ib.autalk.AppHost;
import net.ib.autalk.ListHost;
import net.ib.autalk.R;
import net.ib.autalk.model.Friend;
import net.ib.autalk.ui.AddFriendActivity;
import net.ib.autalk.ui.MainActivity;
import net.ib.autalk.ui.TalkActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

/**
 * The friends tab, searching users, their profiles, and a direct talk from a friend's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
        // serverWithRiders points this property at a temporary seed directory, so clearing it
        // makes a later lookup, like the one in serverWithRiders, fall back to stubs/server.
        System.clearProperty("stubs.server.dir");
    }

    /**
     * Opens tab index 2 and blocks until the adapter holds exactly rows items, so no caller reads
     * a list that is half loaded. With ALICE's seed that is four rows: Carol Choi, Dan Jung, Bob
     * Lee and 김민지.
     */
    private static RecyclerView friendsTab(MainActivity main, int rows) {
        RecyclerView list = ChannelListsTest.tab(main, 2, FriendListFragment.class);
        waitFor("friends", () -> list.getAdapter().getItemCount() == rows);
        return list;
    }

    /**
     * Returns the names in the Friends array of a buddyList reply, or "" when that array is empty,
     * as after the deletion checked below.
     */
    private static String friends(String[] session) {
        return names(api(session, "buddyList"), "Friends", "Name");
    }

    @Test
    public void friendsTabListsSuggestionsRequestsAndFriendsThenByFirstLetter() {
        MainActivity main = ListHost.loggedIn(ALICE, ALICE_PW).get();
        RecyclerView list = friendsTab(main, 4);
        // sections() gives each section as "title: names", with sections joined by "; ", so this
        // fixes both the order of the three sections and who falls in each one.
        assertEquals(string(R.string.new_friends) + ": Carol Choi; " + string(R.string.new_request) + ": Dan Jung; "
                + string(R.string.talk_friends) + ": Bob Lee, 김민지", sections(list, "name"));
        assertEquals("1 mutual friend", text(row(list, "name", "Carol Choi"), R.id.tv_time));
        assertEquals(View.VISIBLE, row(list, "name", "Dan Jung").findViewById(R.id.req_btn).getVisibility());
        assertEquals("45 min ago", text(row(list, "name", "Bob Lee"), R.id.tv_time));

        // Sorting by letter leaves only the two accepted friends, so the count drops from 4 to 2.
        // The Hangul name groups under its initial consonant ㄱ.
        shadowOf(main).clickMenuItem(R.id.ic_sort);
        waitFor("by letter", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("B: Bob Lee; ㄱ: 김민지", sections(list, "name"));
    }

    @Test
    public void receivingFromAFriendTurnsOffAndOn() {
        RecyclerView list = friendsTab(ListHost.loggedIn(ALICE, ALICE_PW).get(), 4);
        View bob = row(list, "name", "Bob Lee").findViewById(R.id.onoff_btn);
        // Bob starts with receiving on.
        assertTrue(bob.isSelected());
        bob.performClick();
        // column() lists each row's receive value in list order, with Bob third. "0, 0, 0, 1"
        // means his value fell from 1 to 0 while 김민지 stayed at 1.
        waitFor("off", () -> column(list, "receive").equals("0, 0, 0, 1"));
        assertFalse(row(list, "name", "Bob Lee").findViewById(R.id.onoff_btn).isSelected());
        // Reads Receive from the first Friends entry of a new session's buddyList, so the toggle
        // is checked on the server and not only in the row.
        assertEquals("N", api(session(), "buddyList").getAsJsonArray("Friends").get(0).getAsJsonObject().get("Receive").getAsString());
        // Looks the row up again rather than reusing bob, because the list may have rebound its
        // views after the update.
        row(list, "name", "Bob Lee").findViewById(R.id.onoff_btn).performClick();
        waitFor("on", () -> column(list, "receive").equals("0, 0, 1, 1"));
        assertEquals("Y", api(session(), "buddyList").getAsJsonArray("Friends").get(0).getAsJsonObject().get("Receive").getAsString());
    }

    @Test
    public void longPressDeletesAFriend() {
        MainActivity main = ListHost.loggedIn(ALICE, ALICE_PW).get();
        RecyclerView list = friendsTab(main, 4);
        row(list, "name", "김민지").performLongClick();
        FriendListFragment tab = fragment(main, FriendListFragment.class);
        // The long press opens the fragment's action mode, and its remove item deletes the
        // selected friend.
        tab.actionMode.getMenu().performIdentifierAction(R.id.ic_remove, 0);
        waitFor("deleted", () -> column(list, "name").equals("Carol Choi, Dan Jung, Bob Lee"));
        assertEquals("Bob Lee", friends(session()));
        // The friendship is gone for 김민지 as well, so the delete acts on both sides on the server.
        assertEquals("", friends(sessionOf("minji@autalk.example", "minji1234")));
    }

    /** The seed plus 25 riders, so a search for them fills two pages. */
    private static void serverWithRiders() throws Exception {
        Path dir = Files.createTempDirectory("seed");
        Path stubs = Paths.get(System.getProperty("stubs.server.dir", "stubs/server"));
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(stubs.resolve("seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray users = seed.getAsJsonArray("users");
        for (int i = 1; i <= 25; i++) {
            users.add(JsonParser.parseString(String.format("{\"id\": \"F2%03d\", \"email\": \"rider%d@autalk.example\","
                    + " \"password\": \"rider1234\", \"name\": \"Rider %02d\"}", i, i, i)));
        }
        Files.write(dir.resolve("seed.json"), seed.toString().getBytes(StandardCharsets.UTF_8));
        // The restarted server is pointed wholly at the new directory, so stubs.p12 has to sit
        // beside the new seed.
        Files.copy(stubs.resolve("stubs.p12"), dir.resolve("stubs.p12"));
        // Stop, repoint, then start, so the new server reads the new directory.
        StubServer.stop();
        System.setProperty("stubs.server.dir", dir.toString());
        StubServer.start();
    }

    /**
     * Renders buddies as one string, with [search] for view type 200, [more] for 100 and the name
     * otherwise. An example is "[search], Bob Lee, [more]".
     */
    private static String people(BuddySearchFragment search) {
        StringBuilder out = new StringBuilder();
        for (Friend f : search.buddies) {
            out.append(f.getViewType() == 200 ? "[search]" : f.getViewType() == 100 ? ", [more]" : ", " + f.getName());
        }
        return out.toString();
    }

    /**
     * Scrolls to the row and settles for 100 ms so its view holder is bound. Without this,
     * findViewHolderForAdapterPosition can return null for a row off screen. A missing name fails
     * with the whole list in the message.
     */
    private static View person(BuddySearchFragment search, String name) {
        for (int i = 0; i < search.buddies.size(); i++) {
            if (name.equals(search.buddies.get(i).getName())) {
                search.recyclerView.scrollToPosition(i);
                AppHost.settle(100);
                return search.recyclerView.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError(name + " not in " + people(search));
    }

    @Test
    public void searchUsersPageByPageAndAskFriendshipFromARowOrTheirProfile() throws Exception {
        // Reseeds before logging in, so the search can page through the 25 riders.
        serverWithRiders();
        ActivityController<MainActivity> main = ListHost.loggedIn(ALICE, ALICE_PW);
        friendsTab(main.get(), 4);
        fragment(main.get(), MainFragment.class).getView().findViewById(R.id.fab).performClick();
        Intent intent = AppHost.nextStartedAnywhere(main.get());
        assertEquals(AddFriendActivity.class.getName(), intent.getComponent().getClassName());
        // Pauses and stops main as a real launch of the next activity would, then builds
        // AddFriendActivity from the captured intent.
        main.pause().stop();
        AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class, intent).setup().get();
        BuddySearchFragment search = fragment(add, BuddySearchFragment.class);
        // startsWith, since more riders follow.
        waitFor("everyone", () -> people(search).startsWith("[search], Bob Lee, Carol Choi, Dan Jung, Erin Yoon, Rider 01"));
        // Bob is already a friend, so his row shows no request button. Dan asked Alice, so his row
        // offers accept. Alice already asked Erin, so hers reads requested.
        assertEquals(View.GONE, person(search, "Bob Lee").findViewById(R.id.onoff_btn).getVisibility());
        assertEquals(string(R.string.accept), text(person(search, "Dan Jung"), R.id.btn_title));
        assertEquals(string(R.string.requested), text(person(search, "Erin Yoon"), R.id.btn_title));

        person(search, "Carol Choi").performClick();
        // The profile opens inside the add activity, and a non-null profile means its data has
        // loaded.
        waitFor("profile", () -> fragment(add, FriendInfoFragment.class) != null
                && fragment(add, FriendInfoFragment.class).profile != null);
        FriendInfoFragment carol = fragment(add, FriendInfoFragment.class);
        assertEquals("Carol Choi / Incheon / Bob Lee", text(carol.headerView, R.id.tv_subject) + " / "
                + text(carol.headerView, R.id.tv_owner) + " / " + carol.members.get(0).getName());
        assertEquals(string(R.string.request), text(carol.headerView, R.id.btn_join));
        carol.headerView.findViewById(R.id.btn_join).performClick();
        // The button hides once the request has gone through, and Carol's Request list on the
        // server then names Alice.
        waitFor("asked", () -> carol.headerView.findViewById(R.id.btn_join).getVisibility() == View.GONE);
        assertEquals("Alice Kim", names(api(sessionOf("carol@autalk.example", "carol1234"), "buddyList"), "Request", "Name"));
        add.onBackPressed();

        // The search field lives in row 0, so that row has to be scrolled into view before its
        // EditText can be found.
        search.recyclerView.scrollToPosition(0);
        AppHost.settle(100);
        EditText keyword = (EditText) search.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.search);
        keyword.setText("rider");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Page 1 ends at Rider 20, followed by the [more] row.
        waitFor("page 1", () -> people(search).endsWith("Rider 19, Rider 20, [more]"));
        // Page 2 fails on the way: page 1 stays shown, and the next scroll asks for page 2 again.
        ListHost.nextPageFails(search.recyclerView);
        assertTrue(search.recyclerView.isShown());
        ListHost.serverBack(ALICE, ALICE_PW);
        // Scrolling to the top and then to the last item makes the list ask for the next page
        // again.
        search.recyclerView.scrollToPosition(0);
        AppHost.settle(100);
        search.recyclerView.scrollToPosition(search.buddies.size() - 1);
        // Page 2 is appended after Rider 20, and the [more] row is gone.
        waitFor("page 2", () -> people(search).endsWith("Rider 20, Rider 21, Rider 22, Rider 23, Rider 24, Rider 25"));

        View rider = person(search, "Rider 25");
        assertEquals(string(R.string.request), text(rider, R.id.btn_title));
        // On a search row the onoff_btn sends the friend request, and its label then turns to
        // requested.
        rider.findViewById(R.id.onoff_btn).performClick();
        waitFor("requested", () -> string(R.string.requested).equals(text(person(search, "Rider 25"), R.id.btn_title)));
        assertEquals("Alice Kim", names(api(sessionOf("rider25@autalk.example", "rider1234"), "buddyList"), "Request", "Name"));

        // A search sent before the last one answered shows only the last one's results.
        search.recyclerView.scrollToPosition(0);
        AppHost.settle(100);
        keyword.setText("rider");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        keyword.setText("bob");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Two searches are sent back to back, and only the "bob" results may show.
        waitFor("Bob", () -> people(search).equals("[search], Bob Lee"));
        // Waits again and re-checks, so a late "rider" answer that overwrote the list would fail
        // here.
        AppHost.settle(300);
        assertEquals("[search], Bob Lee", people(search));
    }

    @Test
    public void aProfileShowsMutualFriendsAndAsksOrAcceptsAndAFriendsProfileStartsADirectTalk() {
        ActivityController<MainActivity> main = ListHost.loggedIn(ALICE, ALICE_PW);
        RecyclerView list = friendsTab(main.get(), 4);
        row(list, "name", "Carol Choi").performClick();
        // Clicking a row on the friends tab opens a FriendInfoDialog, whose friendInfo is set once
        // the profile has loaded.
        waitFor("profile", () -> fragment(main.get(), FriendInfoDialog.class) != null
                && fragment(main.get(), FriendInfoDialog.class).friendInfo != null);
        FriendInfoDialog carol = fragment(main.get(), FriendInfoDialog.class);
        View header = carol.headerView;
        assertEquals("Carol Choi / Incheon / " + string(R.string.mutual_friends), text(header, R.id.tv_subject) + " / "
                + text(header, R.id.tv_owner) + " / " + text(header, R.id.header_title));
        // The "..." suffix makes this fail if Carol shares more than one friend with Alice.
        assertEquals("Bob Lee", carol.friendItems.get(0).getName() + (carol.friendItems.size() > 1 ? "..." : ""));
        assertEquals(string(R.string.request), text(header, R.id.btn_join));
        header.findViewById(R.id.btn_join).performClick();
        waitFor("asked", () -> header.findViewById(R.id.btn_join).getVisibility() == View.GONE);
        assertEquals("Alice Kim", names(api(sessionOf("carol@autalk.example", "carol1234"), "buddyList"), "Request", "Name"));
        main.get().onBackPressed();

        row(list, "name", "Dan Jung").performClick();
        waitFor("profile", () -> fragment(main.get(), FriendInfoDialog.class) != null
                && fragment(main.get(), FriendInfoDialog.class).friendInfo != null);
        View dan = fragment(main.get(), FriendInfoDialog.class).headerView;
        // Dan asked Alice, so his profile offers accept. Accepting moves him into the friends
        // section, after the existing friends.
        assertEquals(string(R.string.accept), text(dan, R.id.btn_join));
        dan.findViewById(R.id.btn_join).performClick();
        waitFor("friends now", () -> column(list, "name").endsWith("Bob Lee, 김민지, Dan Jung"));
        main.get().onBackPressed();

        // Opens the Seoul Drivers talk and waits for its three members.
        TalkActivity talk = ChannelTalkScreenTest.talkScreen(main, "Seoul Drivers");
        ChannelMembersFragment members = ChannelTalkScreenTest.members(talk, 3);
        GridView grid = (GridView) members.getView().findViewById(R.id.asset_grid);
        View bob = ChannelTalkScreenTest.member(members, "Bob Lee");
        grid.performItemClick(bob, grid.getPositionForView(bob), 0);
        waitFor("bob's profile", () -> fragment(talk, FriendInfoDialog.class) != null
                && fragment(talk, FriendInfoDialog.class).friendInfo != null);
        View profile = fragment(talk, FriendInfoDialog.class).headerView;
        // Bob is a friend, so his profile offers talk instead of request.
        assertEquals(string(R.string.talk), text(profile, R.id.btn_join));
        profile.findViewById(R.id.btn_join).performClick();
        // The direct talk opens as a TalkFragment for Bob's id F1002 and titled with his name, and
        // it takes the place of the members fragment.
        waitFor("direct talk", () -> fragment(talk, TalkFragment.class) != null && fragment(talk, TalkFragment.class).getView() != null
                && "F1002".equals(fragment(talk, TalkFragment.class).getArguments().getString("extra_sip_id")));
        assertEquals("Bob Lee", fragment(talk, TalkFragment.class).getArguments().getString("extra_title"));
        assertEquals(null, fragment(talk, ChannelMembersFragment.class));
    }
}
