/*
 * Walks the driving room end to end. It logs in, selects pager page 0 and clicks the fab, checks
 * that the started intent targets TalkRoomActivity, pauses MainActivity, then builds the room from
 * that intent. In the room it talks with the bottom button, changes the talk target by tapping
 * cells in the channel and member drawer grids, and presses back twice. It checks the active pjsua
 * call count, the played sounds and the records kept per id.
 */
package net.ib.autalk.talk;

import static net.ib.autalk.AppHost.ALICE;
import static net.ib.autalk.AppHost.ALICE_PW;
import static net.ib.autalk.AppHost.fragment;
import static net.ib.autalk.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import net.ib.autalk.AppHost;
import net.ib.autalk.R;
import net.ib.autalk.TalkHost;
import net.ib.autalk.model.Friend;
import net.ib.autalk.ui.MainActivity;
import net.ib.autalk.ui.TalkRoomActivity;
import net.ib.autalk.ui.channel.ChannelGridFragment;
import net.ib.autalk.ui.channel.MainFragment;
import net.ib.autalk.ui.channel.MembersFragment;
import net.ib.autalk.ui.channel.TalkRoomFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Driving mode: the drivers' room with a tap-to-talk button and a drawer of channels and of members. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TalkHost.SyncWakeLock.class)
public class DrivingModeTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * Both drawer fragments use the asset_grid id, so one lookup serves the channel and member
     * grids.
     */
    private static GridView grid(android.support.v4.app.Fragment drawer) {
        return (GridView) drawer.getView().findViewById(R.id.asset_grid);
    }

    /**
     * performItemClick wants the child view at its visible offset, so position 3 with first
     * visible position 2 uses child 1.
     */
    private static void tapCell(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position,
                grid.getAdapter().getItemId(position));
    }

    @Test
    public void tapToTalkSwitchRoomsFromTheDrawersAndBackUndoes() {
        ActivityController<MainActivity> main = TalkHost.loggedIn(ALICE, ALICE_PW, 500);
        TalkHost.row(main.get(), 1, "Seoul Drivers");
        ((ViewPager) fragment(main.get(), MainFragment.class).getView().findViewById(R.id.pager)).setCurrentItem(0, false);
        AppHost.settle(200);
        fragment(main.get(), MainFragment.class).getView().findViewById(R.id.fab).performClick();
        Intent intent = AppHost.nextStartedAnywhere(main.get());
        assertEquals(TalkRoomActivity.class.getName(), intent.getComponent().getClassName());
        // MainActivity is paused and stopped as if the room had covered it.
        main.pause().stop();
        ActivityController<TalkRoomActivity> room = Robolectric.buildActivity(TalkRoomActivity.class, intent).setup();
        TalkRoomFragment talk = fragment(room.get(), TalkRoomFragment.class);
        TextView title = (TextView) talk.getView().findViewById(R.id.title);
        GridView channels = grid(fragment(room.get(), ChannelGridFragment.class));
        GridView members = grid(fragment(room.get(), MembersFragment.class));
        // The test waits for three channels, some members and a bound SipService, which the taps
        // and the talk need.
        waitFor("drawers filled", () -> channels.getAdapter().getCount() == 3 && members.getAdapter().getCount() > 0
                && room.get().getSipService() != null);
        assertEquals("드라이빙", title.getText().toString());

        // The bottom layout works as the talk button. The first click starts one call with the
        // outbound start sound. The second click ends it and must leave the button enabled and
        // unselected, with one record kept under D1000000000.
        View button = talk.getView().findViewById(R.id.bottom_layout);
        button.performClick();
        waitFor("talking in the room", () -> pjsua.call_get_count() == 1 && TalkHost.played(R.raw.outbound_start));
        AppHost.settle(1000);
        button.performClick();
        waitFor("talk over", () -> pjsua.call_get_count() == 0 && TalkHost.played(R.raw.outbound_finish)
                && button.isEnabled() && !button.isSelected() && !TalkHost.records("D1000000000").isEmpty());
        assertEquals(1, TalkHost.records("D1000000000").size());

        // A channel tap retargets the talk at once, as the title shows.
        tapCell(channels, 0);
        assertEquals("Alice's Family", title.getText().toString());
        // The member adapter can hold items that are not Friend, so the loop scans until it
        // reaches the Friend named Bob Lee.
        int member = 0;
        while (!(members.getAdapter().getItem(member) instanceof Friend)
                || !"Bob Lee".equals(((Friend) members.getAdapter().getItem(member)).getName())) {
            member++;
        }
        tapCell(members, member);
        assertEquals("Bob Lee", title.getText().toString());
        button.performClick();
        // The talk to F1002 has no record while it is live; the record appears only after it ends.
        waitFor("talking to Bob", () -> pjsua.call_get_count() == 1 && TalkHost.records("F1002").isEmpty());
        AppHost.settle(800);

        // The first back undoes the switch: the title returns to the driving room and the switched
        // talk ends, which keeps its record. Only the second back finishes the activity.
        room.get().onBackPressed();
        assertEquals("back to the room before the switch", "드라이빙", title.getText().toString());
        waitFor("the switched talk ends", () -> pjsua.call_get_count() == 0 && TalkHost.records("F1002").size() == 1);
        assertFalse(room.get().isFinishing());
        room.get().onBackPressed();
        assertTrue(room.get().isFinishing());
    }
}
