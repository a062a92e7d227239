/*
 * Covers the add-channel screen reached from the channels tab: keyword search with paged loading,
 * channel info and detail screens with joining, and the create dialog with its photo picker, field
 * checks and friend invitation. addChannel() presses the floating button, checks the started
 * intent, stops the main activity and builds AddChannelActivity from that intent. Each test then
 * drives that separate activity, and main stays stopped until restart().resume(). subjects() and
 * result() read the search fragment's list, where the adapter's view type marks the search-box row
 * and the load-more row. Other sessions' API calls confirm what reached the server.
 */
package net.ib.autalk.ui.channel;

import static net.ib.autalk.AppHost.ALICE;
import static net.ib.autalk.AppHost.ALICE_PW;
import static net.ib.autalk.AppHost.fragment;
import static net.ib.autalk.AppHost.lastToast;
import static net.ib.autalk.AppHost.settle;
import static net.ib.autalk.AppHost.string;
import static net.ib.autalk.AppHost.waitFor;
import static net.ib.autalk.ListHost.api;
import static net.ib.autalk.ListHost.column;
import static net.ib.autalk.ListHost.row;
import static net.ib.autalk.ListHost.sections;
import static net.ib.autalk.ListHost.session;
import static net.ib.autalk.ListHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.ib.autalk.AppHost;
import net.ib.autalk.ListHost;
import net.ib.autalk.R;
import net.ib.autalk.ui.AddChannelActivity;
import net.ib.autalk.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * AddChannelActivity from the channels tab: search with paging, a channel's info and joining it,
 * creating a channel and inviting friends to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelSearchAndCreateTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** The channels tab's add button, pressed: the screen it starts, started; the tabs stopped. */
    private static AddChannelActivity addChannel(ActivityController<MainActivity> main) {
        RecyclerView mine = ChannelListsTest.tab(main.get(), 1, ChannelListFragment.class);
        // Waits for at least five rows, so the tab has loaded before the button is pressed.
        waitFor("channels", () -> mine.getAdapter().getItemCount() >= 5);
        fragment(main.get(), MainFragment.class).getView().findViewById(R.id.fab).performClick();
        // The intent the button started is reused as-is to build the add screen, so any extras it
        // carries reach the new activity.
        Intent intent = AppHost.nextStartedAnywhere(main.get());
        assertEquals(AddChannelActivity.class.getName(), intent.getComponent().getClassName());
        main.pause().stop();
        return Robolectric.buildActivity(AddChannelActivity.class, intent).setup().get();
    }

    /**
     * Renders the list as one string: view type 200 becomes "[search]", 100 becomes ", [more]",
     * and any other type ", subject". It counts by channels.size(), so the channels list and the
     * adapter positions must line up, marker rows included.
     */
    private static String subjects(ChannelSearchFragment search) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < search.channels.size(); i++) {
            int type = search.recyclerView.getAdapter().getItemViewType(i);
            out.append(type == 200 ? "[search]" : type == 100 ? ", [more]" : ", " + search.channels.get(i).getSubject());
        }
        return out.toString();
    }

    static View result(ChannelSearchFragment search, String subject) {
        for (int i = 0; i < search.channels.size(); i++) {
            if (subject.equals(search.channels.get(i).getSubject())) {
                // Scrolling first and settling makes sure a view holder is bound at that position;
                // for an off-screen row findViewHolderForAdapterPosition can return null. When
                // nothing matches, the failure message carries the whole list.
                search.recyclerView.scrollToPosition(i);
                settle(100);
                return search.recyclerView.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError(subject + " not in " + subjects(search));
    }

    /** Bob's channels "Ride 01" to "Ride 24". */
    private static void rides() {
        // Created in another user's session; %02d zero-pads, so the subjects sort and match the
        // expected strings from "Ride 01" to "Ride 24".
        String[] bob = ListHost.sessionOf("bob@autalk.example", "bob12345");
        for (int i = 1; i <= 24; i++) {
            api(bob, "chCreate", "Subject", String.format("Ride %02d", i), "Description", "", "Type", "T");
        }
    }

    @Test
    public void searchByKeywordLoadsTheNextPageOnScrollAndBackFirstClearsTheKeyword() throws Exception {
        rides();
        AddChannelActivity add = addChannel(ListHost.loggedIn(ALICE, ALICE_PW));
        ChannelSearchFragment search = fragment(add, ChannelSearchFragment.class);
        // Before any keyword there are 22 entries. Page 1 of the keyword search has the same
        // count: the search row, Han River Cyclists, Ride 01 to 19 and the more row make 1 + 1 +
        // 19 + 1 = 22.
        waitFor("all channels", () -> search.channels.size() == 22);
        EditText keyword = (EditText) search.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.search);
        keyword.setText("ride");
        // Fires the keyboard's search action, which runs the query.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("page 1", () -> subjects(search).startsWith("[search], Han River Cyclists, Ride 01"));
        assertTrue(subjects(search), subjects(search).endsWith("Ride 19, [more]"));

        // Page 2 fails on the way: page 1 stays shown, and the next scroll asks for page 2 again.
        ListHost.nextPageFails(search.recyclerView);
        // The list must stay shown after the failed page load.
        assertTrue(search.recyclerView.isShown());
        ListHost.serverBack(ALICE, ALICE_PW);
        // The rides are created again after the server comes back, so page 2 has Ride 20 to 24 to
        // return.
        rides();
        // Going to the top and then to the last entry makes the list reach its end again, and that
        // is what asks for page 2; staying at the end would not.
        search.recyclerView.scrollToPosition(0);
        settle(100);
        search.recyclerView.scrollToPosition(search.channels.size() - 1);
        waitFor("page 2", () -> subjects(search).endsWith("Ride 19, Ride 20, Ride 21, Ride 22, Ride 23, Ride 24"));
        // 26 = the search row + Han River Cyclists + Ride 01 to 24, with the more row gone once
        // the last page arrived.
        assertEquals(26, search.recyclerView.getAdapter().getItemCount());

        // The first back only clears the keyword and reloads the unfiltered list; the second back
        // finishes the screen.
        add.onBackPressed();
        waitFor("keyword cleared", () -> subjects(search).startsWith("[search], Han River Cyclists, Seoul Drivers"));
        assertEquals("", keyword.getText().toString());
        assertFalse(add.isFinishing());
        add.onBackPressed();
        assertTrue(add.isFinishing());
    }

    @Test
    public void aChannelsInfoShowsItsOwnerAndFriendsAndJoiningListsItAsJoined() {
        ActivityController<MainActivity> main = ListHost.loggedIn(ALICE, ALICE_PW);
        RecyclerView mine = ChannelListsTest.tab(main.get(), 1, ChannelListFragment.class);
        waitFor("channels", () -> mine.getAdapter().getItemCount() == 5);
        // Tapping an invited channel opens its info fragment inside the main activity rather than
        // starting another screen.
        row(mine, "name", "Busan Night Riders").performClick();
        waitFor("info", () -> fragment(main.get(), ChannelInfoFragment.class) != null
                && fragment(main.get(), ChannelInfoFragment.class).items.size() == 1);
        View info = fragment(main.get(), ChannelInfoFragment.class).getView();
        assertEquals("Busan Night Riders / 김민지 / 밤에 달리는 사람들", text(info, R.id.tv_subject) + " / "
                + text(info, R.id.tv_owner) + " / " + text(info, R.id.tv_description));
        info.findViewById(R.id.btn_join).performClick();
        // Joining moves the channel to the end of the joined list and hides the join button.
        waitFor("joined", () -> column(mine, "name").endsWith("Busan Night Riders"));
        assertEquals(View.GONE, info.findViewById(R.id.btn_join).getVisibility());

        AddChannelActivity add = addChannel(main);
        ChannelSearchFragment search = fragment(add, ChannelSearchFragment.class);
        waitFor("results", () -> search.channels.size() == 6);
        result(search, "Airport Shuttle").performClick();
        // The detail counts as loaded once channelInfo is set; its items list stays empty for this
        // channel.
        waitFor("detail", () -> fragment(add, ChannelDetailFragment.class) != null
                && fragment(add, ChannelDetailFragment.class).items.size() == 0
                && fragment(add, ChannelDetailFragment.class).channelInfo != null);
        View detail = fragment(add, ChannelDetailFragment.class).getView();
        assertEquals("Airport Shuttle / Carol Choi", text(detail, R.id.tv_subject) + " / " + text(detail, R.id.tv_owner));
        detail.findViewById(R.id.btn_join).performClick();
        waitFor("join sent", () -> detail.findViewById(R.id.btn_join).getVisibility() == View.GONE);
        // Turned while the detail shows: the detail stays on top, and back returns to the search.
        add.recreate();
        settle(300);
        AddChannelActivity turned = (AddChannelActivity) ((ActivityController<?>) ListHost.field(shadowOf(add), "controller")).get();
        assertTrue(fragment(turned, ChannelDetailFragment.class).isVisible());
        turned.onBackPressed();
        assertTrue(fragment(turned, ChannelSearchFragment.class).isVisible());
        assertFalse(turned.isFinishing());
        turned.onBackPressed();
        assertTrue(turned.isFinishing());

        // The resumed tabs reload: five rows, all with subtype 1, now that both invitations have
        // been joined.
        main.restart().resume();
        waitFor("listed as joined", () -> mine.getAdapter().getItemCount() == 5 && column(mine, "subtype").equals("1, 1, 1, 1, 1"));
        assertEquals(string(R.string.joined_channel) + ": Seoul Drivers, Han River Cyclists, Alice's Family, "
                + "Busan Night Riders, Airport Shuttle", sections(mine, "name"));
    }

    private static View createDialog(AddChannelActivity add) {
        shadowOf(add).clickMenuItem(R.id.ic_add);
        // Waits until the dialog's view exists, because its fields are read from that view.
        waitFor("create dialog", () -> fragment(add, ChannelEditDialog.class) != null
                && fragment(add, ChannelEditDialog.class).getView() != null);
        return fragment(add, ChannelEditDialog.class).getView();
    }

    private static File picture() throws Exception {
        // A 48 by 48 RGB PNG in a temp file, deleted when the JVM exits, answers the picker as the
        // chosen photo.
        File png = File.createTempFile("photo", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        return png;
    }

    @Test
    public void createAPrivateChannelWithAPhotoThenInviteAFriendWhoSeesTheInvitation() throws Exception {
        ActivityController<MainActivity> main = ListHost.loggedIn(ALICE, ALICE_PW);
        AddChannelActivity add = addChannel(main);
        View dialog = createDialog(add);
        ((EditText) dialog.findViewById(R.id.et_name)).setText("Night Owls");
        ((EditText) dialog.findViewById(R.id.et_description)).setText("Late drivers");
        // The switch starts unchecked; leaving it that way creates a private channel, which the
        // server later reports as chType "P".
        assertFalse(((android.widget.Checkable) dialog.findViewById(R.id.switcher)).isChecked());
        dialog.findViewById(R.id.bt_photo).performClick();
        com.afollestad.materialdialogs.MaterialDialog source =
                (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Picks the second option in the photo source dialog and confirms; the app then starts a
        // chooser for a result, which is answered with the temp file's URI.
        source.setSelectedIndex(1);
        ListHost.confirm();
        ShadowActivity.IntentForResult chooser = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(add).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        // dialog_btn2 creates the channel; on success the invite screen follows, listing two
        // friends.
        dialog.findViewById(R.id.dialog_btn2).performClick();

        waitFor("invite screen", () -> fragment(add, InviteFriendFragment.class) != null
                && fragment(add, InviteFriendFragment.class).friends.size() == 2);
        RecyclerView friends = fragment(add, InviteFriendFragment.class).recyclerView;
        settle(100);
        assertEquals("Bob Lee", text(friends.findViewHolderForAdapterPosition(0).itemView, R.id.tv_subject));
        // Only the first friend is checked, and the invite item sends the invitation and finishes
        // the add screen.
        friends.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkbox).performClick();
        shadowOf(add).clickMenuItem(R.id.ic_add_invite_friend);
        waitFor("closed", add::isFinishing);
        // Back on the tabs, the channels tab lists the new channel without switching tabs.
        main.restart().resume();
        // The list is taken from the fragment without tab(), to show that the new channel appears
        // without switching tabs.
        RecyclerView mine = fragment(main.get(), ChannelListFragment.class).recyclerView;
        waitFor("new channel listed", () -> column(mine, "name").contains("Night Owls"));
        assertEquals(string(R.string.invited_channel) + ": Busan Night Riders, Airport Shuttle; "
                + string(R.string.joined_channel) + ": Seoul Drivers, Han River Cyclists, Alice's Family, Night Owls",
                sections(mine, "name"));

        // Read from the invited friend's session. A thumbnail ending in "_Q.jpg" shows the photo
        // was uploaded with the channel.
        JsonObject invited = api(ListHost.sessionOf("bob@autalk.example", "bob12345"), "chList")
                .getAsJsonArray("InvitedCH").get(0).getAsJsonObject();
        assertEquals("Night Owls / Late drivers / Alice Kim", invited.get("Subject").getAsString() + " / "
                + invited.get("Description").getAsString() + " / " + invited.get("Invitor").getAsString());
        assertTrue(invited.get("Thumbnail").getAsString().endsWith("_Q.jpg"));
        JsonObject info = api(session(), "chInfo", "CH_ID", invited.get("CH_ID").getAsString());
        assertEquals("P", info.get("chType").getAsString());
    }

    @Test
    public void theChannelNameAndDescriptionChecksRefuseBeforeAnythingIsSent() {
        AddChannelActivity add = addChannel(ListHost.loggedIn(ALICE, ALICE_PW));
        View dialog = createDialog(add);
        EditText name = (EditText) dialog.findViewById(R.id.et_name);
        EditText description = (EditText) dialog.findViewById(R.id.et_description);
        // Each entry holds a name, a description and the expected toast. "Ab" has 2 characters and
        // is refused like an empty name. 34 Hangul characters exceed the name limit, while the 33
        // used below pass. An 86-character description is refused, while 85 pass.
        String[][] refused = {
            {"", "", string(R.string.error_create_subject)},
            {"Ab", "", string(R.string.error_create_subject)},
            {new String(new char[34]).replace("\0", "한"), "", string(R.string.error_max_channel_name)},
            {"Fine name", new String(new char[86]).replace("\0", "길"), string(R.string.error_create_desc)},
        };
        for (String[] c : refused) {
            name.setText(c[0]);
            description.setText(c[1]);
            // Clearing toasts before each press makes lastToast report this press's message only.
            org.robolectric.shadows.ShadowToast.reset();
            dialog.findViewById(R.id.dialog_btn2).performClick();
            assertEquals(c[0] + "/" + c[1], c[2], lastToast());
        }
        settle(500);
        // Still 4 search results after settling, so none of the refused attempts reached the
        // server.
        assertEquals(4, api(session(), "chSearch", "Page", "1").getAsJsonArray("Results").size());

        // Lengths one under each refused case pass, the channel is created, and the count rises to
        // 5.
        name.setText(new String(new char[33]).replace("\0", "한"));
        description.setText(new String(new char[85]).replace("\0", "길"));
        dialog.findViewById(R.id.dialog_btn2).performClick();
        waitFor("created", () -> fragment(add, InviteFriendFragment.class) != null);
        assertEquals(5, api(session(), "chSearch", "Page", "1").getAsJsonArray("Results").size());
    }
}
