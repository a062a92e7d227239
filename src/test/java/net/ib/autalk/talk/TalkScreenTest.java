package net.ib.autalk.talk;

import static net.ib.autalk.AppHost.ALICE;
import static net.ib.autalk.AppHost.ALICE_PW;
import static net.ib.autalk.AppHost.string;
import static net.ib.autalk.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.normetix.service.SipService;

import java.io.File;
import java.time.Duration;
import java.util.List;

import net.ib.autalk.AppHost;
import net.ib.autalk.ListHost;
import net.ib.autalk.R;
import net.ib.autalk.TalkHost;
import net.ib.autalk.ui.MainActivity;
import net.ib.autalk.ui.TalkActivity;
import net.ib.autalk.ui.channel.ChannelMembersFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The push-to-talk screen of a channel or a friend, from its row in the main tabs: what it shows,
 * holding the button to talk, talks the server refuses and the talk volume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TalkHost.SyncWakeLock.class)
public class TalkScreenTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * The room answer counts as loaded once a dialog has been shown and is no longer showing;
     * until any dialog exists, getLatestDialog is null and this stays false.
     */
    private static boolean loaded() {
        return ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing();
    }

    /**
     * Reads the action bar's custom title view. It returns null when that view is hidden, so null
     * means the screen shows no status line such as "Connecting...".
     */
    private static String title(TalkActivity activity) {
        TextView title = (TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.text);
        return title.getVisibility() == View.VISIBLE ? title.getText().toString() : null;
    }

    @Test
    public void channelAndFriendScreensShowTheRoomAnswer() {
        ActivityController<MainActivity> main = TalkHost.loggedIn(ALICE, ALICE_PW, 500);
        ActivityController<TalkActivity> channel = TalkHost.openTalk(main, TalkHost.tapRow(main.get(), 1, "Seoul Drivers"));
        // tv_count and tv_time come from the room answer, so they are read only after the loading
        // dialog closes.
        waitFor("room answer", TalkScreenTest::loaded);
        assertEquals("Seoul Drivers", TalkHost.text(channel.get(), R.id.tv_title));
        assertEquals("1", TalkHost.text(channel.get(), R.id.tv_count));
        assertEquals("20 " + string(R.string.min_ago), TalkHost.text(channel.get(), R.id.tv_time));
        // The channel screen is destroyed and main is resumed before the friend's row is tapped,
        // so each check reads the screen it opened.
        channel.pause().stop().destroy();

        main.start().resume();
        ActivityController<TalkActivity> friend = TalkHost.openTalk(main, TalkHost.tapRow(main.get(), 2, "Bob Lee"));
        waitFor("room answer", TalkScreenTest::loaded);
        assertEquals("Bob Lee", TalkHost.text(friend.get(), R.id.tv_title));
        // For a friend, tv_count reads 0 because the server reports the friend offline.
        assertEquals("offline, as the server says", "0", TalkHost.text(friend.get(), R.id.tv_count));
        assertEquals("45 " + string(R.string.min_ago), TalkHost.text(friend.get(), R.id.tv_time));

        // The same screen, reused for a channel from its row: its pages are that channel's.
        main.start().resume();
        Intent seoul = TalkHost.tapRow(main.get(), 1, "Seoul Drivers");
        main.pause().stop();
        // newIntent gives the Seoul Drivers Intent to the friend screen that is still open, with
        // no new activity. The members page opened from ic_info must then carry C8100001 in
        // extra_sip_id, not the friend's id.
        friend.newIntent(seoul);
        shadowOf(friend.get()).clickMenuItem(R.id.ic_info);
        waitFor("members", () -> AppHost.fragment(friend.get(), ChannelMembersFragment.class) != null);
        assertEquals("C8100001", AppHost.fragment(friend.get(), ChannelMembersFragment.class).getArguments().getString("extra_sip_id"));
    }

    @Test
    public void holdToTalkTalksToTheChannelAndKeepsTheTalk() {
        ActivityController<MainActivity> main = TalkHost.loggedIn(ALICE, ALICE_PW, 500);
        ActivityController<TalkActivity> talk = TalkHost.openTalk(main, TalkHost.tapRow(main.get(), 1, "Seoul Drivers"));
        View button = TalkHost.view(talk.get(), R.id.btn_speak);

        TalkHost.touch(button, MotionEvent.ACTION_DOWN);
        // The talk counts as confirmed when the fragment's call session reports call state 5.
        waitFor("talk confirmed", () -> TalkHost.talkFragment(talk.get()).getCallSession().getCallState() == 5);
        waitFor("start tone", () -> TalkHost.played(R.raw.outbound_start));
        assertEquals("Connecting...", title(talk.get()));
        assertTrue(button.isSelected());
        // The screen's counter frees the button after a minute; the talk goes on until released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // After 61 s of looper time, the button is freed and the title is cleared, while pjsua
        // still counts the one call.
        waitFor("button freed by the counter", () -> button.isEnabled() && !button.isSelected() && title(talk.get()) == null);
        assertEquals(1, pjsua.call_get_count());

        // Only the release ends the talk, with the finish tone, and leaves no call in pjsua.
        TalkHost.touch(button, MotionEvent.ACTION_UP);
        waitFor("finish tone", () -> TalkHost.played(R.raw.outbound_finish));
        waitFor("button free", () -> button.isEnabled() && !button.isSelected() && title(talk.get()) == null);
        assertEquals(0, pjsua.call_get_count());
        List<String[]> rows = TalkHost.records("C8100001");
        assertEquals(1, rows.size());
        // Alice's own talk stores 1 in the second column, where talks from others store 0, and it
        // is stored with her name and id F1001.
        assertEquals("Alice Kim|1|1|F1001", String.join("|", rows.get(0)[0], rows.get(0)[1], rows.get(0)[2], rows.get(0)[3]));
        assertTrue("a recording with sound", new File(rows.get(0)[5]).length() > 44);

        // A tap that ends before the talk connects hangs it up, and the call code frees the CPU.
        TalkHost.touch(button, MotionEvent.ACTION_DOWN);
        // The button is released after 400 ms of looper time, a tap that ends before the talk
        // connects. Then the looper runs on and the test waits, so the hang-up can finish before
        // the counts are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TalkHost.touch(button, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        AppHost.settle(1500);
        waitFor("tap hung up", () -> pjsua.call_get_count() == 0);
        // Uses ListHost.field to reach through the SIP binder's outer instance (this$0) to its
        // receiver, then to that receiver's inEventLock wake lock, which must not be held.
        // Renaming any of those fields breaks this check.
        Object receiver = ListHost.field(ListHost.field(AppHost.sipBinder(), "this$0"), "receiver");
        assertFalse(((PowerManager.WakeLock) ListHost.field(receiver, "inEventLock")).isHeld());
    }

    @Test
    public void refusedTalksShowTheFailureAndFreeTheButton() {
        ActivityController<MainActivity> main = TalkHost.loggedIn(ALICE, ALICE_PW, 500);
        ActivityController<TalkActivity> talk = TalkHost.openTalk(main, TalkHost.tapRow(main.get(), 1, "Seoul Drivers"));
        View button = TalkHost.view(talk.get(), R.id.btn_speak);
        // 603 (declined) is shown by the error tone alone; 503 adds the message; anything else,
        // such as 408, also gets the call code's own error tone.
        int[][] failures = {{603, 0, 1}, {503, 1, 1}, {408, 1, 2}};
        // Each row is {SIP status, 1 if a request_timeout toast is expected, expected invitefail
        // plays}; for example {408, 1, 2} expects the toast and two error tones.
        for (int[] failure : failures) {
            SipService.setNextCallFailure(failure[0]);
            // Toasts and played tones are reset every round, so each row's counts cover only its
            // own failure.
            ShadowToast.reset();
            TalkHost.clearPlayed();
            TalkHost.touch(button, MotionEvent.ACTION_DOWN);
            waitFor(failure[0] + " error tone", () -> TalkHost.playCount(R.raw.invitefail) == failure[2]);
            waitFor(failure[0] + " button free", () -> button.isEnabled() && !button.isSelected());
            TalkHost.touch(button, MotionEvent.ACTION_UP);
            AppHost.settle(1200);
            // The toast is read after a 1200 ms settle. For 603 there must be no toast at all, so
            // the latest text must be null.
            assertEquals(failure[0] + " message", failure[1] == 1 ? string(R.string.request_timeout) : null,
                    ShadowToast.getTextOfLatestToast());
            assertEquals(failure[2], TalkHost.playCount(R.raw.invitefail));
            assertFalse(TalkHost.played(R.raw.outbound_start));
        }
        // Refused talks leave no record for the channel.
        assertTrue("no history for refused talks", TalkHost.records("C8100001").isEmpty());

        TalkHost.touch(button, MotionEvent.ACTION_DOWN);
        // A normal talk after the three refusals still connects and is kept, so a refusal leaves
        // no lasting state that blocks the next talk.
        waitFor("a talk after them", () -> TalkHost.talkFragment(talk.get()).getCallSession().getCallState() == 5);
        TalkHost.touch(button, MotionEvent.ACTION_UP);
        waitFor("kept", () -> TalkHost.records("C8100001").size() == 1);
    }

    @Test
    public void talkVolumeFromTheSliderIsKeptForTheNextStart() {
        ActivityController<MainActivity> main = TalkHost.loggedIn(ALICE, ALICE_PW, 500);
        ActivityController<TalkActivity> talk = TalkHost.openTalk(main, TalkHost.tapRow(main.get(), 1, "Seoul Drivers"));
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        SeekBar slider = (SeekBar) TalkHost.view(talk.get(), R.id.seekBar);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // The slider spans the voice-call stream's full range and starts at half of it, with
        // integer division; a maximum of 7 would start it at 3.
        assertEquals(max, slider.getMax());
        assertEquals(max / 2, slider.getProgress());

        // Dragging to 90% must raise the progress above half and set the voice-call stream volume
        // to the same value.
        TalkHost.drag(slider, 0.9f);
        int chosen = slider.getProgress();
        assertTrue(chosen > max / 2);
        assertEquals(chosen, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        talk.pause().stop().destroy();
        // Setting the stream to 1 after the screen closes makes sure the next screen takes its
        // value from the kept choice and not from the current stream volume.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);

        main.start().resume();
        ActivityController<TalkActivity> again = TalkHost.openTalk(main, TalkHost.tapRow(main.get(), 1, "Seoul Drivers"));
        assertEquals(chosen, ((SeekBar) TalkHost.view(again.get(), R.id.seekBar)).getProgress());
        View button = TalkHost.view(again.get(), R.id.btn_speak);
        TalkHost.touch(button, MotionEvent.ACTION_DOWN);
        waitFor("start tone", () -> TalkHost.played(R.raw.outbound_start));
        // When the talk starts, the stream is set back to the kept volume, so the tones play at
        // the volume the slider chose.
        assertEquals("tones play at the kept volume", chosen, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        TalkHost.touch(button, MotionEvent.ACTION_UP);
        waitFor("finish tone", () -> TalkHost.played(R.raw.outbound_finish));
    }
}
