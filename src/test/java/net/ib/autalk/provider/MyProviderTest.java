/*
 * Exercises the app's content provider through the application's ContentResolver under
 * Robolectric, over the channel, friend and record tables. Tests build rows as ContentValues, and
 * strings() queries and collects one column as strings in cursor order, closing the cursor with
 * try-with-resources. They pin down bulk insert counts, selections and sort orders, row URIs that
 * confine any extra selection to their row, refusal of unknown URIs and of inserts at a row URI,
 * the -1 id for a row that fails a NOT NULL column, and which changes notify observers.
 */
package net.ib.autalk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import net.ib.autalk.provider.contract.ChannelContract;
import net.ib.autalk.provider.contract.RecordContract;
import net.ib.autalk.provider.contract.FriendContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MyProvider as the manifest registers it, used through a ContentResolver the way the list
 * screens, SyncManager and the talk history use it.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProviderTest {

    /**
     * Taken from the Robolectric application in setUp, so each test reaches the provider through
     * it.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Puts the four channel columns the tests vary into one ContentValues.
     */
    private static ContentValues channel(String cid, String name, int type, int receive) {
        ContentValues values = new ContentValues();
        values.put("cid", cid);
        values.put("name", name);
        values.put("type", type);
        values.put("receive", receive);
        return values;
    }

    /**
     * A null projection returns every column and the column is then found by name;
     * getColumnIndexOrThrow fails the test if it is absent. Values are read as strings, so an
     * integer 0 comes back as "0".
     */
    private List<String> strings(Uri uri, String column, String selection, String[] args, String order) {
        List<String> out = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, null, selection, args, order)) {
            while (cursor.moveToNext()) {
                out.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return out;
    }

    @Test
    public void channelsAreSyncedByTypeToggledAndLeft() {
        // SyncManager replaces one type of channel at a time with a bulk insert.
        int inserted = resolver.bulkInsert(ChannelContract.CONTENT_URI, new ContentValues[] {
                channel("c2", "Beta", 1, 0), channel("c1", "Alpha", 1, 1), channel("n1", "Near", 0, 1)});
        // bulkInsert returns the number of rows stored: all three.
        assertEquals(3, inserted);
        // Only the two type 1 rows match, and name ASC puts Alpha first although c2 was inserted
        // before c1.
        assertEquals(List.of("Alpha", "Beta"),
                strings(ChannelContract.CONTENT_URI, "name", "type=?", new String[] {"1"}, "name ASC"));

        // Deleting type 0 drops only n1; ordered by _id, the survivors keep their insert order, c2
        // then c1.
        resolver.delete(ChannelContract.CONTENT_URI, "type=?", new String[] {"0"});
        assertEquals(List.of("c2", "c1"), strings(ChannelContract.CONTENT_URI, "cid", null, null, "_id ASC"));

        ContentValues off = new ContentValues();
        off.put("receive", 0);
        // update returns the number of rows changed: one, for cid c1.
        assertEquals(1, resolver.update(ChannelContract.CONTENT_URI, off, "cid=?", new String[] {"c1"}));
        assertEquals(List.of("0"), strings(ChannelContract.CONTENT_URI, "receive", "cid=?", new String[] {"c1"}, null));

        assertEquals(1, resolver.delete(ChannelContract.CONTENT_URI, "cid=?", new String[] {"c1"}));
        assertEquals(List.of("c2"), strings(ChannelContract.CONTENT_URI, "cid", null, null, null));
        // The projection that index-based readers rely on is served in its own order.
        try (Cursor cursor = resolver.query(ChannelContract.CONTENT_URI, ChannelContract.PROJECTION, null, null, null)) {
            assertEquals("cid", cursor.getColumnName(1));
            assertEquals(ChannelContract.PROJECTION.length, cursor.getColumnCount());
        }
    }

    @Test
    public void friendsAreStoredUpdatedAndRemovedByUid() {
        ContentValues friend = new ContentValues();
        friend.put("uid", "u7");
        friend.put("name", "Kim");
        friend.put("receive", 1);
        resolver.insert(FriendContract.CONTENT_URI, friend);

        ContentValues changed = new ContentValues();
        changed.put("receive", 0);
        resolver.update(FriendContract.CONTENT_URI, changed, "uid=?", new String[] {"u7"});
        assertEquals(List.of("0"), strings(FriendContract.CONTENT_URI, "receive", "uid=?", new String[] {"u7"}, null));

        assertEquals(1, resolver.delete(FriendContract.CONTENT_URI, "uid=?", new String[] {"u7"}));
        // u7 was the only friend, so a delete with no selection now finds nothing and returns 0.
        assertEquals(0, resolver.delete(FriendContract.CONTENT_URI, null, null));
    }

    @Test
    public void recordsAreReadUnreadOldestFirstAndMarkedThroughTheirRow() {
        // Dates go in out of order, 300, 100 and 200 for u0, u1 and u2; only u2 is marked read.
        long[] dates = {300L, 100L, 200L};
        Uri last = null;
        for (int i = 0; i < dates.length; i++) {
            ContentValues record = new ContentValues();
            record.put("purpose_id", "c1");
            record.put("user_id", "u" + i);
            record.put("path", "/rec/" + i + ".wav");
            record.put("date", dates[i]);
            record.put("display_name", "User " + i);
            record.put("read_mark", i == 2 ? 1 : 0);
            last = resolver.insert(RecordContract.CONTENT_URI, record);
        }
        // The unread rows are u0 and u1, and date ASC puts u1 (100) before u0 (300).
        assertEquals(List.of("u1", "u0"),
                strings(RecordContract.CONTENT_URI, "user_id", "read_mark=?", new String[] {"0"}, "date ASC"));

        ContentValues unread = new ContentValues();
        unread.put("read_mark", 0);
        // last is the row URI returned for u2, so the update changes that one row and a query on
        // the same URI yields u2.
        assertEquals(1, resolver.update(last, unread, null, null));
        assertEquals(List.of("u2"), strings(last, "user_id", null, null, null));

        // Deleting the whole history, as the history settings do.
        assertEquals(3, resolver.delete(RecordContract.CONTENT_URI, null, null));
    }

    @Test
    public void rowUrisKeepTheCallersSelectionInsideTheirRow() {
        Uri first = resolver.insert(ChannelContract.CONTENT_URI, channel("c1", "One", 1, 1));
        resolver.insert(ChannelContract.CONTENT_URI, channel("c2", "Two", 1, 1));

        // On the table URI, OR 1=1 would match both rows, yet the row URI still yields only One,
        // so the provider keeps the row's id condition around the caller's selection.
        assertEquals(List.of("One"), strings(first, "name", "receive=? OR 1=1", new String[] {"1"}, null));
        ContentValues renamed = new ContentValues();
        renamed.put("name", "Renamed");
        assertEquals(1, resolver.update(first, renamed, "receive=1 OR 1=1", null));
        // receive=0 does not hold for c1, so nothing is deleted; the always-true selection then
        // deletes only c1's row, leaving Two.
        assertEquals(0, resolver.delete(first, "receive=0", null));
        assertEquals(1, resolver.delete(first, "receive=1 OR 1=1", null));
        assertEquals(List.of("Two"), strings(ChannelContract.CONTENT_URI, "name", null, null, null));
    }

    @Test
    public void badUrisAndIncompleteRowsAreRefused() {
        // A path matching no table makes query throw IllegalArgumentException.
        Uri unknown = Uri.parse("content://net.ib.autalk.db/members");
        try {
            resolver.query(unknown, null, null, null, null);
            fail("query of an unknown table");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Insert is refused the same way at a row URI; it takes the table URI.
            resolver.insert(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, 1), channel("c1", "One", 1, 1));
            fail("insert at a row URI");
        } catch (IllegalArgumentException expected) {
        }
        // A row without its NOT NULL name is not stored, and the URI says so with -1.
        ContentValues nameless = new ContentValues();
        nameless.put("cid", "c9");
        Uri uri = resolver.insert(ChannelContract.CONTENT_URI, nameless);
        assertEquals(-1, ContentUris.parseId(uri));
        assertTrue(strings(ChannelContract.CONTENT_URI, "cid", null, null, null).isEmpty());
    }

    @Test
    public void observersOfATableHearItsChangesButNotEmptyDeletes() {
        List<Uri> heard = new ArrayList<>();
        // With notifyForDescendants true, row URIs under the channel table reach this observer as
        // well; with a null handler, onChange is called directly, so heard can be checked right
        // after each call.
        resolver.registerContentObserver(ChannelContract.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                heard.add(uri);
            }
        });
        Uri row = resolver.insert(ChannelContract.CONTENT_URI, channel("c1", "One", 1, 1));
        // An insert notifies with the new row's URI.
        assertEquals(List.of(row), heard);

        // A delete that matches no rows sends no notification, so heard still has one entry.
        assertEquals(0, resolver.delete(ChannelContract.CONTENT_URI, "cid=?", new String[] {"none"}));
        assertEquals(1, heard.size());
        resolver.delete(ChannelContract.CONTENT_URI, null, null);
        // A table-wide delete notifies once, with the table URI.
        assertEquals(ChannelContract.CONTENT_URI, heard.get(1));
        assertFalse(heard.size() > 2);
    }
}
