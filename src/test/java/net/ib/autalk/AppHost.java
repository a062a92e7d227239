package net.ib.autalk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.normetix.service.SipService;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.sound.SoundPlayer;
import net.ib.autalk.ui.MainActivity;
import net.ib.autalk.ui.channel.LoginDialog;
import net.ib.autalk.utils.PrefUtils;
import net.ib.autalk.utils.SipCallRegistry;
import net.ib.autalk.utils.StorageUtils;
import net.ib.autalk.utils.SyncManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/**
 * The host's part for the tests: a fresh stand-in backend, the stand-in SIP service bound the way
 * the device binds it, waiting for the main looper and other threads, and the user's taps.
 */
public final class AppHost {

    public static final String ALICE = "alice@autalk.example";
    public static final String ALICE_PW = "alice1234";

    private static ServiceController<SipService> sipService;
    private static IBinder sipBinder;

    private AppHost() {
    }

    /**
     * Starts the backend from its seed and makes bindService reach the stand-in SIP service. Each
     * test is a new process of the app: the app's process-wide singletons that Robolectric keeps
     * between tests are cleared as a process start would leave them.
     */
    public static void start() throws Exception {
        StubServer.stop();
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        freshProcess(app);
        sipService = Robolectric.buildService(SipService.class).create();
        Intent bind = new Intent("com.normetix.service.SipService").setPackage(app.getPackageName());
        sipBinder = sipService.get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, SipService.class), sipBinder);
    }

    private static void freshProcess(Application app) throws Exception {
        RequestQueue queue = (RequestQueue) staticField(VolleyManager.class, "requestQueue").get(null);
        if (queue != null) {
            queue.stop();
        }
        for (String name : new String[] {"requestQueue", "imageLoader"}) {
            staticField(VolleyManager.class, name).set(null, null);
        }
        staticField(SyncManager.class, "instance").set(null, null);
        staticField(SoundPlayer.class, "instance").set(null, null);
        staticField(EventBus.class, "defaultInstance").set(null, null);
        SipCallRegistry.getSessions().clear();
        StorageUtils.defaultPath = null;
        StorageUtils.recordPath = null;
        StorageUtils.cachePath = null;
        StorageUtils.initPaths(app);
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static void stop() {
        if (sipService != null) {
            sipService.destroy();
            sipService = null;
        }
        StubServer.stop();
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds (ten seconds at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            tick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the background threads run for a while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            tick();
        }
    }

    /** Twenty milliseconds pass for the main looper's clock, as for the other threads. */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        sleep(20);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The binder the app gets when it binds the SIP service. */
    public static IBinder sipBinder() {
        return sipBinder;
    }

    public static MainActivity launchPastGuide() {
        PrefUtils.putInt(RuntimeEnvironment.getApplication(), "pref_guide_closed", 1);
        return launch().get();
    }

    /** The first fragment of the type in the activity's manager or, below it, in a fragment's own. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        return fragment(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        for (Fragment f : manager.getFragments()) {
            T child = f.getHost() != null ? fragment(f.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Types into the login dialog and presses its log-in button. */
    public static void submitLogin(MainActivity activity, String email, String password) {
        waitFor("login dialog", () -> fragment(activity, LoginDialog.class) != null
                && fragment(activity, LoginDialog.class).getView() != null);
        View dialog = fragment(activity, LoginDialog.class).getView();
        ((EditText) dialog.findViewById(R.id.et_email)).setText(email);
        ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
        dialog.findViewById(R.id.dialog_btn2).performClick();
    }

    /** A new user past the guide, logged in through the login dialog; the tabs are showing. */
    public static MainActivity loggedIn(String email, String password) {
        return ListHost.loggedIn(email, password).get();
    }

    /** The text of the last toast the app showed (the app's toasts carry their own view). */
    public static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The next activity started from the given one or from a context of the application. */
    public static Intent nextStartedAnywhere(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
