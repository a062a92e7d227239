/*
 * Calls the three syncs of the SyncManager singleton directly, with credentials written through
 * PrefUtils. Each callback adds "ok message" to results, and the test reads the provider tables
 * back through the ContentResolver. Callbacks arrive asynchronously, so each step waits for
 * results to reach a count before asserting, and its indices record the order. The failure test
 * also registers Events on EventBus to see whether a logout action is posted.
 */
package net.ib.autalk.ui.channel;

import static net.ib.autalk.AppHost.ALICE;
import static net.ib.autalk.AppHost.ALICE_PW;
import static net.ib.autalk.AppHost.fragment;
import static net.ib.autalk.AppHost.waitFor;
import static net.ib.autalk.ListHost.sessionOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import net.ib.autalk.AppHost;
import net.ib.autalk.ListHost;
import net.ib.autalk.model2.ActionEvent;
import net.ib.autalk.provider.contract.ChannelContract;
import net.ib.autalk.provider.contract.FriendContract;
import net.ib.autalk.ui.MainActivity;
import net.ib.autalk.utils.PrefUtils;
import net.ib.autalk.utils.SyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SyncManager's three syncs: what each writes into the provider, and what a failed answer does.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SyncManager sync = SyncManager.getInstance();
    /**
     * Shared by every callback in a test, in the order they arrive.
     */
    private final List<String> results = new ArrayList<>();

    /** Records the action events posted on the bus. */
    public static class Events {
        final List<String> seen = new ArrayList<>();

        /**
         * EventBus finds this handler by its onEvent name, so renaming it would stop the
         * recording.
         */
        public void onEvent(ActionEvent event) {
            seen.add(String.valueOf(event.action));
        }
    }

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * Stores the id, password and auth key from slots 1, 3 and 5 of the array that sessionOf
     * returns.
     */
    private void storeSession(String[] session) {
        PrefUtils.putString(app, "pref_id", session[1]);
        PrefUtils.putString(app, "pref_pw", session[3]);
        PrefUtils.putString(app, "pref_auth_key", session[5]);
    }

    private void waitForResults(int count) {
        waitFor(count + " results", () -> results.size() == count);
    }

    private static Location at(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /**
     * Reads rows ordered by _id, joining columns with a space and rows with "; ". A null column
     * prints as "null", and no rows give "".
     */
    private String rows(Uri uri, String selection, String... columns) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = app.getContentResolver().query(uri, null, selection, null, "_id")) {
            while (c.moveToNext()) {
                out.append(out.length() > 0 ? "; " : "");
                for (int i = 0; i < columns.length; i++) {
                    out.append(i > 0 ? " " : "").append(c.getString(c.getColumnIndexOrThrow(columns[i])));
                }
            }
        }
        return out.toString();
    }

    /**
     * Takes alternating keys and values, so an odd number of arguments throws.
     */
    private void insert(Uri uri, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        app.getContentResolver().insert(uri, values);
    }

    @Test
    public void eachSyncRewritesOnlyItsOwnRowsWithTheirSectionsAndValues() {
        storeSession(sessionOf(ALICE, ALICE_PW));
        // Seeds one local channel (type 0), one channel (type 1) and one friend, to show which of
        // them each sync replaces.
        insert(ChannelContract.CONTENT_URI, "cid", "L1", "name", "Old place", "type", "0", "subtype", "0");
        insert(ChannelContract.CONTENT_URI, "cid", "C1", "name", "Old channel", "type", "1", "subtype", "1");
        insert(FriendContract.CONTENT_URI, "uid", "F1", "name", "Old friend", "type", "0", "subtype", "2");

        sync.syncChannels(app, (ok, message) -> results.add(ok + " " + message));
        waitForResults(1);
        // The message carries the count, here five channels. Old channel is gone while Old place
        // survives.
        assertEquals("true 5", results.get(0));
        assertEquals("Busan Night Riders 0 김민지 0 1 0; Airport Shuttle 0 Carol Choi 0 2 0; "
                + "Seoul Drivers 1 null 1 3 1; Han River Cyclists 1 null 0 3 1; Alice's Family 1 null 1 2 1",
                rows(ChannelContract.CONTENT_URI, "type=1", "name", "subtype", "invitor", "is_owner", "members", "receive"));
        assertEquals("Old place", rows(ChannelContract.CONTENT_URI, "type=0", "name"));

        // Syncing the local channels at Seoul City Hall's coordinates replaces the type 0 rows and
        // leaves the five channels alone.
        sync.syncLocalChannels(app, at(37.5663, 126.9779), (ok, message) -> results.add(ok + " " + message));
        waitForResults(2);
        assertEquals("true 2", results.get(1));
        assertEquals("Seoul City Hall 0 0m 1; Gangnam Station 1 8.8km 1",
                rows(ChannelContract.CONTENT_URI, "type=0", "name", "subtype", "distance", "geo_sort"));
        assertEquals(5, rows(ChannelContract.CONTENT_URI, "type=1", "name").split("; ").length);

        sync.syncBuddies(app, (ok, message) -> results.add(ok + " " + message));
        waitForResults(3);
        // Old friend F1 is replaced by the four buddies.
        assertEquals("true 4", results.get(2));
        assertEquals("Carol Choi 0 C null 0; Dan Jung 1 D null 0; Bob Lee 2 B R 1; 김민지 2 ㄱ S 1",
                rows(FriendContract.CONTENT_URI, null, "name", "subtype", "first_letter", "SR", "receive"));
        // last_talk holds epoch seconds. Bob's must be about 45 minutes old, within 60 seconds.
        long ago = System.currentTimeMillis() / 1000 - Long.parseLong(rows(FriendContract.CONTENT_URI, "uid='F1002'", "last_talk"));
        assertEquals(45 * 60, ago, 60);
    }

    @Test
    public void aSessionEndedElsewhereLogsOutAtTheNextSync() {
        MainActivity main = ListHost.loggedIn(ALICE, ALICE_PW).get();
        // A second login for ALICE ends the app's session, so the sync that opening tab 1 triggers
        // shows a LoginDialog in place of MainFragment and empties pref_auth_key.
        sessionOf(ALICE, ALICE_PW);
        ChannelListsTest.tab(main, 1, ChannelListFragment.class);
        waitFor("login again", () -> fragment(main, LoginDialog.class) != null);
        assertNull(fragment(main, MainFragment.class));
        assertEquals("", PrefUtils.getString(app, "pref_auth_key"));
    }

    @Test
    public void failuresReportTheServersMessageAndAStaleSessionLogsOutOnlyWithAKeyStored() {
        Events events = new Events();
        EventBus.getDefault().register(events);
        String[] session = sessionOf(ALICE, ALICE_PW);
        storeSession(session);
        // With an empty key, syncBuddies neither calls back nor posts an event within 1.5 seconds.
        PrefUtils.putString(app, "pref_auth_key", "");
        sync.syncBuddies(app, (ok, message) -> results.add("no key " + ok));
        AppHost.settle(1500);
        assertEquals("[]", events.seen.toString());

        storeSession(session);
        sync.syncBuddies(app, (ok, message) -> results.add(ok + " " + message));
        // A call made while the first is still pending never calls back; results holds only three
        // entries.
        sync.syncBuddies(app, (ok, message) -> results.add("while pending " + ok));
        waitForResults(1);
        // A latitude of 95 is out of range, and the server's message comes back with false.
        sync.syncLocalChannels(app, at(95, 0), (ok, message) -> results.add(ok + " " + message));
        waitForResults(2);
        sync.syncLocalChannels(app, at(37.5663, 126.9779), (ok, message) -> results.add(ok + " " + message));
        waitForResults(3);
        assertEquals("[true 4, false Your location is unknown., true 2]", results.toString());

        // A key the server rejects posts AT_ACTION_LOGOUT, and the callback is never run, so the
        // count stays at 3.
        PrefUtils.putString(app, "pref_auth_key", "stale");
        sync.syncChannels(app, (ok, message) -> results.add(ok + " " + message));
        waitFor("logout", () -> events.seen.size() == 1);
        assertEquals("[AT_ACTION_LOGOUT]", events.seen.toString());
        AppHost.settle(200);
        assertEquals(3, results.size());
    }
}
