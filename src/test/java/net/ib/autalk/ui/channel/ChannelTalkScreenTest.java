/*
 * Exercises the screens a channel's talk activity opens from its menu: the member grid with
 * friend-request buttons, kick mode for removing members, channel info with the owner's edit
 * dialog, and inviting friends. talkScreen() taps a channels-tab row, builds TalkActivity from the
 * started intent with main stopped, and waits for TalkFragment. members() then opens the info item
 * and waits for an exact member count. Tests read the grid through sections() and member(), check
 * menu items with visible(), and confirm outcomes with API calls from the affected users'
 * sessions.
 */
package net.ib.autalk.ui.channel;

import static net.ib.autalk.AppHost.ALICE;
import static net.ib.autalk.AppHost.ALICE_PW;
import static net.ib.autalk.AppHost.fragment;
import static net.ib.autalk.AppHost.lastToast;
import static net.ib.autalk.AppHost.string;
import static net.ib.autalk.AppHost.waitFor;
import static net.ib.autalk.ListHost.api;
import static net.ib.autalk.ListHost.names;
import static net.ib.autalk.ListHost.row;
import static net.ib.autalk.ListHost.session;
import static net.ib.autalk.ListHost.sessionOf;
import static net.ib.autalk.ListHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import net.ib.autalk.AppHost;
import net.ib.autalk.ListHost;
import net.ib.autalk.R;
import net.ib.autalk.ui.MainActivity;
import net.ib.autalk.ui.TalkActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A channel's screens from its talk screen: members, channel info and editing, inviting friends,
 * removing members.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelTalkScreenTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** Taps the channel in the channels tab: its talk screen opens over the stopped tabs. */
    static TalkActivity talkScreen(ActivityController<MainActivity> main, String channel) {
        RecyclerView mine = ChannelListsTest.tab(main.get(), 1, ChannelListFragment.class);
        row(mine, "name", channel).performClick();
        android.content.Intent intent = AppHost.nextStartedAnywhere(main.get());
        assertEquals(TalkActivity.class.getName(), intent.getComponent().getClassName());
        // Main stays stopped until a caller restarts it.
        main.pause().stop();
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class, intent).setup().get();
        waitFor("talk screen", () -> fragment(talk, TalkFragment.class) != null
                && fragment(talk, TalkFragment.class).getView() != null);
        return talk;
    }

    /** The talk screen's menu, then its members screen once they are listed. */
    static ChannelMembersFragment members(TalkActivity talk, int count) {
        shadowOf(talk).clickMenuItem(R.id.ic_info);
        // count must equal the members the server lists, or the wait never succeeds; the settle
        // afterwards lets the grid lay out its children for member().
        waitFor("members", () -> fragment(talk, ChannelMembersFragment.class) != null
                && fragment(talk, ChannelMembersFragment.class).members.size() == count);
        AppHost.settle(100);
        return fragment(talk, ChannelMembersFragment.class);
    }

    /** The members as shown: each header's label, then the names under it. */
    private static String sections(ChannelMembersFragment members) {
        GridView grid = (GridView) members.getView().findViewById(R.id.asset_grid);
        StringBuilder out = new StringBuilder();
        // Starting at -1 makes the first position open a section, as long as no header id is -1. A
        // section ends whenever the header id changes, so ids 0, 0, 1 give "H0: a, b; H1: c".
        long last = -1;
        for (int i = 0; i < members.adapter.getCount(); i++) {
            if (members.adapter.getHeaderId(i) != last) {
                last = members.adapter.getHeaderId(i);
                // Each header view is built fresh, with no view to reuse, only to read its label.
                out.append(i > 0 ? "; " : "").append(text(members.adapter.getHeaderView(i, null, grid), android.R.id.text1)).append(": ");
            } else {
                out.append(", ");
            }
            out.append(members.adapter.getItem(i).getName());
        }
        return out.toString();
    }

    static View member(ChannelMembersFragment members, String name) {
        GridView grid = (GridView) members.getView().findViewById(R.id.asset_grid);
        // Only the grid's current child views, the rows laid out now, are searched, so a row
        // scrolled out of view is reported as not shown.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView subject = (TextView) grid.getChildAt(i).findViewById(R.id.tv_subject);
            if (subject != null && name.contentEquals(subject.getText())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not shown");
    }

    private static boolean visible(TalkActivity talk, int item) {
        // A throwaway menu passed through onCreateOptionsMenu shows which items the activity's
        // current state makes visible, without touching the action bar.
        MenuBuilder menu = new MenuBuilder(talk);
        talk.onCreateOptionsMenu(menu);
        return menu.findItem(item).isVisible();
    }

    @Test
    public void membersShowOnlineAndOfflineAndARowSendsOrAcceptsAFriendRequest() {
        String[] dan = sessionOf("dan@autalk.example", "dan12345");
        String[] carol = sessionOf("carol@autalk.example", "carol1234");
        // Two more users join the channel first, which makes five members.
        api(dan, "chStatus", "CH_ID", "C8100001", "Type", "JOIN");
        api(carol, "chStatus", "CH_ID", "C8100001", "Type", "JOIN");
        TalkActivity talk = talkScreen(ListHost.loggedIn(ALICE, ALICE_PW), "Seoul Drivers");
        ChannelMembersFragment members = members(talk, 5);
        assertEquals("Online: Alice Kim, Dan Jung, Carol Choi; Offline: Bob Lee, Erin Yoon", sections(members));
        // Button labels: "requested" for a request already sent, "accept" for one received,
        // "request" when there is none; a member who is already a friend gets no button area at
        // all.
        assertEquals(string(R.string.requested), text(member(members, "Erin Yoon"), R.id.onoff_btn));
        assertEquals(View.GONE, member(members, "Bob Lee").findViewById(R.id.onoff_layout).getVisibility());

        assertEquals(string(R.string.accept), text(member(members, "Dan Jung"), R.id.onoff_btn));
        member(members, "Dan Jung").findViewById(R.id.onoff_btn).performClick();
        waitFor("accepted", () -> member(members, "Dan Jung").findViewById(R.id.onoff_layout).getVisibility() == View.GONE);
        // Accepting adds the requester to the server's friends list.
        assertEquals("Bob Lee, 김민지, Dan Jung", names(api(session(), "buddyList"), "Friends", "Name"));

        assertEquals(string(R.string.request), text(member(members, "Carol Choi"), R.id.onoff_btn));
        member(members, "Carol Choi").findViewById(R.id.onoff_btn).performClick();
        waitFor("requested", () -> string(R.string.requested).equals(text(member(members, "Carol Choi"), R.id.onoff_btn)));
        // Once sent, the button reads "requested" and is disabled so the request cannot go twice;
        // the other user's pending list shows it.
        assertFalse(member(members, "Carol Choi").findViewById(R.id.onoff_btn).isEnabled());
        assertEquals("Alice Kim", names(api(carol, "buddyList"), "Request", "Name"));

        // Bound again (kick mode opened and cancelled), the rows keep the answers.
        shadowOf(talk).clickMenuItem(R.id.ic_kick_member);
        waitFor("selection", () -> members.actionMode != null);
        // Cancelling the selection binds the rows again, and the answers given above must survive
        // that.
        members.actionMode.getMenu().performIdentifierAction(R.id.ic_cancel, 0);
        AppHost.settle(100);
        assertEquals(View.GONE, member(members, "Dan Jung").findViewById(R.id.onoff_layout).getVisibility());
        assertEquals(string(R.string.requested), text(member(members, "Carol Choi"), R.id.onoff_btn));
    }

    @Test
    public void theOwnerRemovesSelectedMembersAfterConfirming() {
        TalkActivity talk = talkScreen(ListHost.loggedIn(ALICE, ALICE_PW), "Seoul Drivers");
        ChannelMembersFragment members = members(talk, 3);
        assertTrue(visible(talk, R.id.ic_kick_member));
        shadowOf(talk).clickMenuItem(R.id.ic_kick_member);
        waitFor("selection", () -> members.actionMode != null);
        AppHost.settle(100);
        // The owner's own checkbox is invisible, so the owner cannot select themself.
        assertEquals(View.INVISIBLE, member(members, "Alice Kim").findViewById(R.id.cb_check).getVisibility());
        member(members, "Bob Lee").findViewById(R.id.cb_check).performClick();
        member(members, "Erin Yoon").findViewById(R.id.cb_check).performClick();
        assertEquals("2 selected", members.actionMode.getTitle().toString());
        // Remove asks first: the list keeps 3 members until the confirmation.
        members.actionMode.getMenu().performIdentifierAction(R.id.ic_remove, 0);
        assertEquals(3, members.members.size());
        ListHost.confirm();
        waitFor("removed", () -> members.members.size() == 1);
        assertEquals("Online: Alice Kim", sections(members));
        JsonObject left = api(session(), "chMembers", "CH_ID", "C8100001");
        // Online and Offline names are joined with no separator, so only one member may remain
        // across both lists.
        assertEquals("Alice Kim", names(left, "Online", "Name") + names(left, "Offline", "Name"));
    }

    @Test
    public void theOwnerEditsTheChannelFromItsInfo() {
        ActivityController<MainActivity> main = ListHost.loggedIn(ALICE, ALICE_PW);
        TalkActivity talk = talkScreen(main, "Seoul Drivers");
        members(talk, 3);
        shadowOf(talk).clickMenuItem(R.id.ic_channel_profile);
        waitFor("info", () -> fragment(talk, ChannelDetailFragment.class) != null
                && fragment(talk, ChannelDetailFragment.class).channelInfo != null);
        View info = fragment(talk, ChannelDetailFragment.class).getView();
        assertTrue(visible(talk, R.id.ic_edit_channel));
        shadowOf(talk).clickMenuItem(R.id.ic_edit_channel);
        waitFor("edit dialog", () -> fragment(talk, ChannelEditDialog.class) != null
                && fragment(talk, ChannelEditDialog.class).getView() != null);
        View dialog = fragment(talk, ChannelEditDialog.class).getView();
        EditText name = (EditText) dialog.findViewById(R.id.et_name);
        assertEquals("Seoul Drivers / Traffic and road talk around Seoul", name.getText() + " / "
                + ((EditText) dialog.findViewById(R.id.et_description)).getText());
        Checkable open = (Checkable) dialog.findViewById(R.id.switcher);
        assertTrue(open.isChecked());

        // Two characters are refused with the same subject error as in the create dialog, and the
        // dialog stays open.
        name.setText("SD");
        dialog.findViewById(R.id.dialog_btn2).performClick();
        assertEquals(string(R.string.error_create_subject), lastToast());
        name.setText("Seoul Night Drivers");
        // Unchecking the switch makes the channel private, which the server reports as chType "P".
        open.setChecked(false);
        dialog.findViewById(R.id.dialog_btn2).performClick();
        waitFor("edited", () -> "Seoul Night Drivers".equals(text(info, R.id.tv_subject)));
        // A successful edit closes the dialog and updates the info view in place.
        assertEquals(null, fragment(talk, ChannelEditDialog.class));
        JsonObject server = api(session(), "chInfo", "CH_ID", "C8100001");
        assertEquals("Seoul Night Drivers / P", server.get("Subject").getAsString() + " / " + server.get("chType").getAsString());

        talk.finish();
        // A second channel, opened after main restarts, is one where the edit item stays hidden.
        TalkActivity other = talkScreen(main.restart().resume(), "Han River Cyclists");
        members(other, 3);
        shadowOf(other).clickMenuItem(R.id.ic_channel_profile);
        waitFor("info", () -> fragment(other, ChannelDetailFragment.class) != null);
        assertFalse(visible(other, R.id.ic_edit_channel));
    }

    @Test
    public void friendsInvitedFromTheTalkScreenSeeTheChannelUnderInvitations() {
        TalkActivity talk = talkScreen(ListHost.loggedIn(ALICE, ALICE_PW), "Seoul Drivers");
        members(talk, 3);
        shadowOf(talk).clickMenuItem(R.id.ic_invite_friend);
        waitFor("friends", () -> fragment(talk, InviteFriendFragment.class) != null
                && fragment(talk, InviteFriendFragment.class).friends.size() == 2);
        InviteFriendFragment invite = fragment(talk, InviteFriendFragment.class);
        AppHost.settle(100);
        View bob = invite.recyclerView.findViewHolderForAdapterPosition(0).itemView;
        View minji = invite.recyclerView.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Bob Lee / 김민지", text(bob, R.id.tv_subject) + " / " + text(minji, R.id.tv_subject));
        bob.findViewById(R.id.checkbox).performClick();
        // Checking a friend enables the invite item; back clears the selection and disables it but
        // keeps the invite screen shown.
        assertTrue(invite.isInviteEnabled());
        talk.onBackPressed();
        assertFalse(invite.isInviteEnabled());
        assertTrue(invite.isVisible());

        // Only the second friend is checked now, because back dropped the first; the server later
        // confirms the first friend received no invitation.
        minji.findViewById(R.id.checkbox).performClick();
        shadowOf(talk).clickMenuItem(R.id.ic_add_invite_friend);
        // Sending the invitation returns to the members screen.
        waitFor("back to members", () -> fragment(talk, InviteFriendFragment.class) == null);
        assertTrue(fragment(talk, ChannelMembersFragment.class).isVisible());
        JsonObject invited = api(sessionOf("minji@autalk.example", "minji1234"), "chList");
        assertEquals("Seoul Drivers", names(invited, "InvitedCH", "Subject"));
        assertEquals("", names(api(sessionOf("bob@autalk.example", "bob12345"), "chList"), "InvitedCH", "Subject"));
    }
}
