package net.ib.autalk;

import static net.ib.autalk.AppHost.fragment;
import static net.ib.autalk.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.SoundPool;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ib.autalk.adapter.CursorRecyclerAdapter;
import net.ib.autalk.provider.contract.RecordContract;
import net.ib.autalk.sound.SoundPlayer;
import net.ib.autalk.ui.MainActivity;
import net.ib.autalk.ui.TalkActivity;
import net.ib.autalk.ui.channel.ChannelListFragment;
import net.ib.autalk.ui.channel.FriendListFragment;
import net.ib.autalk.ui.channel.MainFragment;
import net.ib.autalk.ui.channel.TalkFragment;

import org.pjsip.pjsua.pjsua;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The talk tests' part of the host: a logged-in user whose screens go to the background as on a
 * device, list rows and the talk button under the finger, the tones the sound pool loaded (a
 * device completes each load by itself), the banner on screen and the history rows.
 */
public final class TalkHost {

    /**
     * Robolectric's wake lock takes acquire() unsynchronized while isHeld() reads the same list; the
     * call code takes its event lock on the stack thread and on its worker at once, as a device allows.
     */
    @Implements(PowerManager.WakeLock.class)
    public static class SyncWakeLock extends ShadowPowerManager.ShadowWakeLock {
        @Implementation
        @Override
        protected synchronized void acquire() {
            super.acquire();
        }
    }

    private static final Set<Integer> loaded = new HashSet<>();
    /** Tones loaded but not yet complete, each with the pool's listener from before its load. */
    private static final Map<Integer, Object> pending = new HashMap<>();
    private static Object lastListener;

    private TalkHost() {
    }

    /**
     * A new user past the guide, logged in, with the tabs showing and the SIP account registered.
     * Recordings play for the given time.
     */
    public static ActivityController<MainActivity> loggedIn(String email, String password, int playMs) {
        loaded.clear();
        pending.clear();
        lastListener = null;
        // A new process has no banners waiting yet; Crouton's queue is process-wide.
        Crouton.cancelAllCroutons();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(playMs, 0));
        ActivityController<MainActivity> main = ListHost.loggedIn(email, password);
        waitFor("sip account registered", () -> pjsua.acc_is_registered(0));
        return main;
    }

    /** Shows the tab (1 channels, 2 friends) and returns the row named name once it is on screen. */
    public static View row(MainActivity activity, int tab, String name) {
        ViewPager pager = (ViewPager) fragment(activity, MainFragment.class).getView().findViewById(R.id.pager);
        pager.setCurrentItem(tab, false);
        View[] row = new View[1];
        waitFor("row " + name, () -> (row[0] = findRow(activity, tab, name)) != null);
        return row[0];
    }

    private static View findRow(MainActivity activity, int tab, String name) {
        Fragment f = tab == 1 ? fragment(activity, ChannelListFragment.class) : fragment(activity, FriendListFragment.class);
        RecyclerView list = f == null || f.getView() == null ? null : (RecyclerView) f.getView().findViewById(R.id.list);
        if (list == null || list.getAdapter() == null) {
            return null;
        }
        Cursor c = ((CursorRecyclerAdapter<?>) list.getAdapter()).getCursor();
        for (int i = 0; c != null && c.moveToPosition(i); i++) {
            if (name.equals(c.getString(c.getColumnIndexOrThrow("name")))) {
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                if (holder == null) {
                    list.scrollToPosition(i);
                }
                return holder == null ? null : holder.itemView;
            }
        }
        return null;
    }

    /** Taps the row named name in the tab; returns the intent the tap started. */
    public static Intent tapRow(MainActivity activity, int tab, String name) {
        row(activity, tab, name).performClick();
        return AppHost.nextStartedAnywhere(activity);
    }

    /**
     * The main screen goes to the background and the talk screen the intent names opens, with its
     * SIP service bound.
     */
    public static ActivityController<TalkActivity> openTalk(ActivityController<MainActivity> main, Intent intent) {
        assertEquals(TalkActivity.class.getName(), intent.getComponent().getClassName());
        if (main != null) {
            main.pause().stop();
        }
        ActivityController<TalkActivity> talk = Robolectric.buildActivity(TalkActivity.class, intent).setup();
        waitFor("talk screen", () -> talkFragment(talk.get()) != null && talkFragment(talk.get()).getView() != null
                && talk.get().getSipService() != null);
        // The screen's own checks of the call state run a moment after it shows.
        AppHost.settle(700);
        return talk;
    }

    public static TalkFragment talkFragment(TalkActivity activity) {
        return fragment(activity, TalkFragment.class);
    }

    public static View view(TalkActivity activity, int id) {
        return talkFragment(activity).getView().findViewById(id);
    }

    public static String text(TalkActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /** A finger goes down on (or up from) the middle of the view. */
    public static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Slides the seek bar's thumb to the given fraction of its width, as a finger would. */
    public static void drag(SeekBar bar, float fraction) {
        long down = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        float[] xs = {bar.getWidth() / 2f, bar.getWidth() * (0.5f + fraction) / 2f, bar.getWidth() * fraction};
        for (int i = 0; i < xs.length + 1; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < xs.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs[Math.min(i, xs.length - 1)], y, 0);
            bar.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Whether the tone was played; first the sound pool's pending loads complete, as on a device. */
    public static boolean played(int raw) {
        return playCount(raw) > 0;
    }

    public static int playCount(int raw) {
        SoundPool pool = pool();
        // The app sets the pool's listener just after each load, on its own thread: a load
        // completes once a listener newer than the one from before it is set.
        Object listener = ListHost.field(shadowOf(pool), "listener");
        SparseIntArray ids = (SparseIntArray) ListHost.field(shadowOf(pool), "idToRes");
        List<Integer> fresh = new ArrayList<>();
        synchronized (ids) {
            for (int i = 0; i < ids.size(); i++) {
                int res = ids.valueAt(i);
                if (!loaded.contains(res) && !pending.containsKey(res)) {
                    pending.put(res, lastListener);
                }
                if (pending.containsKey(res) && listener != null && listener != pending.get(res)) {
                    pending.remove(res);
                    loaded.add(res);
                    fresh.add(res);
                }
            }
        }
        lastListener = listener;
        for (int res : fresh) {
            shadowOf(pool).notifyResourceLoaded(res, true);
        }
        return shadowOf(pool).getResourcePlaybacks(raw).size();
    }

    public static void clearPlayed() {
        shadowOf(pool()).clearPlayed();
    }

    private static SoundPool pool() {
        return (SoundPool) ListHost.field(SoundPlayer.getInstance(), "soundPool");
    }

    /** The talk banner showing in the activity, as "title / desc", or null when none shows. */
    public static String banner(Activity activity) {
        View view = bannerView(activity);
        return view == null ? null : ((TextView) view.findViewById(R.id.title)).getText() + " / "
                + ((TextView) view.findViewById(R.id.desc)).getText();
    }

    public static View bannerView(Activity activity) {
        ViewGroup group = (ViewGroup) activity.findViewById(R.id.banner);
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.findViewById(R.id.title) != null && child.getVisibility() == View.VISIBLE) {
                return child;
            }
        }
        return null;
    }

    /**
     * The history rows of a channel or friend, oldest first: display name, type (0 heard, 1 said),
     * read mark, user id, thumbnail and the recording's path.
     */
    public static List<String[]> records(String purposeId) {
        List<String[]> out = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(RecordContract.CONTENT_URI,
                null, "purpose_id=?", new String[] {purposeId}, "date ASC")) {
            while (c.moveToNext()) {
                String[] row = new String[6];
                String[] columns = {"display_name", "type", "read_mark", "user_id", "thumb", "path"};
                for (int i = 0; i < columns.length; i++) {
                    row[i] = c.getString(c.getColumnIndexOrThrow(columns[i]));
                }
                out.add(row);
            }
        }
        return out;
    }
}
