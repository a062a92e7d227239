/*
 * Tests three things: parsing of SIP Contact and Call-Info header strings, what RecordStore keeps
 * for said and heard talks and how TalkHost.records reads the rows back, and how an incoming talk
 * is handled with and without a phone call in progress. Every test runs between AppHost.start and
 * AppHost.stop. The tests share one Robolectric application as their context. The talk helper
 * builds the sessions that RecordStore.insertRecord stores.
 */
package net.ib.autalk.talk;

import static net.ib.autalk.AppHost.ALICE;
import static net.ib.autalk.AppHost.ALICE_PW;
import static net.ib.autalk.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.normetix.api.SipCallSession;
import com.normetix.service.SipService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.ib.autalk.AppHost;
import net.ib.autalk.R;
import net.ib.autalk.TalkHost;
import net.ib.autalk.provider.RecordStore;
import net.ib.autalk.ui.MainActivity;
import net.ib.autalk.utils.PrefUtils;
import net.ib.autalk.utils.TagParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The rules the talk jobs rest on: the caller's contact and Call-Info, busy or answered, the kept rows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TalkHost.SyncWakeLock.class)
public class CallRulesTest {

    /**
     * Serves as the context for the preferences, the record store and the broadcast receiver.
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

    @Test
    public void contactAndCallInfoHeadersAreParsed() {
        // The quoted display name becomes element 0, and the user part between "sip:" and "@"
        // becomes element 1.
        assertArrayEquals(new String[] {"김민지", "F1003"}, TagParser.parseQuotedFields("\"김민지\" <sip:F1003@autalk.example>"));
        assertArrayEquals("a colon in the name is not the id's", new String[] {"Bob: on the road", "F1002"},
                TagParser.parseQuotedFields("\"Bob: on the road\" <sip:F1002@autalk.example>"));
        // With no quoted name, element 0 is null while the id is still taken from the URI.
        assertArrayEquals(new String[] {null, "F1002"}, TagParser.parseQuotedFields("<sip:F1002@autalk.example>"));

        // The result is always ordered as info then icon, picked by each entry's purpose
        // parameter; the next assertion has the icon first and gets the same order.
        assertArrayEquals(new String[] {"C8100001", "http://media.example/_Storage/Member/bob_T.png"},
                TagParser.parseInfoAndIcon("<C8100001>;purpose=info,<http://media.example/_Storage/Member/bob_T.png>;purpose=icon"));
        assertArrayEquals(new String[] {"F1002", "http://media.example/p_T.png"},
                TagParser.parseInfoAndIcon("<http://media.example/p_T.png>;purpose=icon,<F1002>;purpose=info"));
        // A missing entry gives null in its slot, and an empty header gives nulls in both slots.
        assertArrayEquals(new String[] {"C8100002", null}, TagParser.parseInfoAndIcon("<C8100002>;purpose=info"));
        assertArrayEquals(new String[] {null, null}, TagParser.parseInfoAndIcon(""));
        assertEquals("F1002", TagParser.extractSegment("sip:F1002@autalk.example"));
        // A bare id that is not in sip:id@host form gives null.
        assertNull(TagParser.extractSegment("F1002"));
    }

    /**
     * Builds a detached session. The incoming flag decides between said and heard. The heard flag
     * sets mediaConnected, which shows as the third record column and decides whether an incoming
     * talk counts as unread.
     */
    private static SipCallSession talk(boolean incoming, String userId, String name, String callInfoId, String thumb,
            String path, boolean heard) {
        SipCallSession s = new SipCallSession();
        s.incoming = incoming;
        s.userId = userId;
        s.name = name;
        s.callInfoId = callInfoId;
        s.thumbUrl = thumb;
        s.recordPath = path;
        s.mediaConnected = heard;
        return s;
    }

    @Test
    public void recordStoreKeepsSaidHeardAndUnheardTalks() throws Exception {
        // Sets the user's own profile, which an outgoing record shows in place of the session's
        // name and id; the stored _Q.jpg thumb is read back as _T.png.
        PrefUtils.putString(app, "pref_id", "F1001");
        PrefUtils.putString(app, "pref_name", "Alice Kim");
        PrefUtils.putString(app, "pref_thumb_url", "http://media.example/_Storage/Member/alice_Q.jpg");
        // An outgoing talk to the room C8100001 with userId set to the room id; row 0 still shows
        // F1001, the user's own id.
        RecordStore.insertRecord(app, talk(false, "C8100001", "Seoul Drivers", "C8100001", null, "/r/said.wav", true));
        RecordStore.insertRecord(app, talk(true, "F1002", "Bob Lee", "C8100001", "http://media.example/b_T.png", "/r/heard.wav", true));
        // Spaces the inserts apart so the unread list can be checked in insertion order, with
        // first.wav before second.wav.
        Thread.sleep(5);
        // The empty userId makes the record fall back to the callInfoId F1006, and the null thumb
        // becomes the service's empty_T.png.
        RecordStore.insertRecord(app, talk(true, "", "Erin Yoon", "F1006", null, "/r/first.wav", false));
        Thread.sleep(5);
        RecordStore.insertRecord(app, talk(true, "F1004", "Carol Choi", "C8100002", null, "/r/second.wav", false));

        // Rows are grouped by callInfoId with the columns name|said flag|heard flag|id|thumb|path.
        // For example, row 0 gives 1 for said and 1 for heard, and Bob's heard row gives 0|1.
        List<String[]> seoul = TalkHost.records("C8100001");
        assertEquals("said: the user's own profile, read",
                "Alice Kim|1|1|F1001|http://media.example/_Storage/Member/alice_T.png|/r/said.wav", String.join("|", seoul.get(0)));
        assertEquals("Bob Lee|0|1|F1002|http://media.example/b_T.png|/r/heard.wav", String.join("|", seoul.get(1)));
        assertEquals("no user id: the talk's own id stands in",
                "Erin Yoon|0|0|F1006|http://media.example/_Storage/Service/empty_T.png|/r/first.wav",
                String.join("|", TalkHost.records("F1006").get(0)));

        // Only the incoming talks with mediaConnected false are listed: first.wav and second.wav.
        List<SipCallSession> unread = RecordStore.getUnreadRecords(app);
        assertEquals(2, unread.size());
        assertEquals("/r/first.wav", unread.get(0).recordPath);
        SipCallSession carol = unread.get(1);
        assertEquals("Carol Choi|C8100002|F1004|/r/second.wav", String.join("|", carol.name, carol.callInfoId, carol.userId,
                carol.recordPath));
        assertTrue(carol.isIncoming());
        // mediaConnected is set before markRead, and the talk then leaves the unread list, so one
        // entry remains.
        carol.mediaConnected = true;
        RecordStore.markRead(app, carol);
        assertEquals(1, RecordStore.getUnreadRecords(app).size());
        assertEquals("/r/first.wav", RecordStore.getUnreadRecords(app).get(0).recordPath);
    }

    @Test
    public void talksDuringAPhoneCallAreRefusedBusyOthersAnsweredWithTheirCallInfo() {
        ActivityController<MainActivity> main = TalkHost.loggedIn(ALICE, ALICE_PW, 500);
        Map<Integer, Integer> finalCodes = new ConcurrentHashMap<>();
        // Records each call's lastStatusCode by call id once its state is 6. The map is concurrent
        // because waitFor polls it while the receiver fills it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SipCallSession call = intent.getParcelableExtra("call_info");
                if (call.getCallState() == 6) {
                    finalCodes.put(call.getCallId(), call.lastStatusCode);
                }
            }
        }, new IntentFilter("com.normetix.service.CALL_CHANGED"));

        // With a phone call active, the injected talk must end with 486, and no banner, sound or
        // record may follow.
        SipService.setPhoneCall(true);
        int refused = SipService.injectIncomingTalk("김민지", "F1003", "F1003", "http://media.example/_Storage/Member/minji_Q.jpg");
        waitFor("refused", () -> finalCodes.containsKey(refused));
        assertEquals("busy here", 486, (int) finalCodes.get(refused));
        // Gives any late banner, sound or record time to appear before the test asserts that there
        // is none.
        AppHost.settle(300);
        assertNull(TalkHost.banner(main.get()));
        assertFalse(TalkHost.played(R.raw.inbound_start) || TalkHost.played(R.raw.inbound_finish));
        assertTrue(TalkHost.records("F1003").isEmpty());

        // With the phone call cleared, the same talk is answered: it shows a banner and plays the
        // start sound, then the remote BYE ends it with 200 and leaves one kept record.
        SipService.setPhoneCall(false);
        int answered = SipService.injectIncomingTalk("김민지", "F1003", "F1003", "http://media.example/_Storage/Member/minji_Q.jpg");
        waitFor("direct talk shown", () -> "김민지 / Direct Talk".equals(TalkHost.banner(main.get())));
        assertTrue(TalkHost.played(R.raw.inbound_start));
        SipService.remoteBye(answered);
        waitFor("kept and ended", () -> TalkHost.records("F1003").size() == 1 && finalCodes.containsKey(answered));
        assertEquals(200, (int) finalCodes.get(answered));
        // The trailing path column is stripped, so only the name, flags, id and the
        // _Q.jpg-to-_T.png thumb are checked.
        assertEquals("김민지|0|1|F1003|http://media.example/_Storage/Member/minji_T.png",
                String.join("|", TalkHost.records("F1003").get(0)).replaceAll("\\|/.*$", ""));
    }
}
