package net.ib.autalk;

import static net.ib.autalk.AppHost.fragment;
import static net.ib.autalk.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eowise.recyclerview.stickyheaders.StickyHeadersAdapter;
import com.eowise.recyclerview.stickyheaders.StickyHeadersItemDecoration;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import net.ib.autalk.adapter.CursorRecyclerAdapter;
import net.ib.autalk.ui.MainActivity;
import net.ib.autalk.ui.channel.MainFragment;
import net.ib.autalk.utils.PrefUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/**
 * The channel and friend tests' part of the host: the main screen kept as a controller (another
 * screen stops it, as on a device), the rows and section headers a list shows, the device's
 * location, the last dialog's buttons, and the stand-in server asked through its own endpoints.
 */
public final class ListHost {

    private ListHost() {
    }

    /** A new user past the guide, logged in through the login dialog, the tabs showing. */
    public static ActivityController<MainActivity> loggedIn(String email, String password) {
        PrefUtils.putInt(RuntimeEnvironment.getApplication(), "pref_guide_closed", 1);
        ActivityController<MainActivity> main = AppHost.launch();
        AppHost.submitLogin(main.get(), email, password);
        waitFor("main tabs", () -> fragment(main.get(), MainFragment.class) != null
                && fragment(main.get(), MainFragment.class).getView() != null);
        return main;
    }

    /** The device's last known place, GPS on: the fused location stand-in hands it to the app. */
    public static void deviceAt(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(lat, lng));
    }

    /** The device moves: GPS reports the new place to the listeners. */
    public static void deviceMovesTo(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location(lat, lng));
    }

    private static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Values of one column of a cursor list, in the order shown. */
    public static String column(RecyclerView list, String column) {
        Cursor c = ((CursorRecyclerAdapter<?>) list.getAdapter()).getCursor();
        StringBuilder out = new StringBuilder();
        for (int i = 0; c != null && !c.isClosed() && c.moveToPosition(i); i++) {
            out.append(out.length() > 0 ? ", " : "").append(c.getString(c.getColumnIndexOrThrow(column)));
        }
        return out.toString();
    }

    /** The row of a cursor list whose column holds value, scrolled into view. */
    public static View row(RecyclerView list, String column, String value) {
        int[] position = {-1};
        waitFor("row " + value, () -> {
            position[0] = java.util.Arrays.asList(column(list, column).split(", ")).indexOf(value);
            if (position[0] >= 0) {
                list.scrollToPosition(position[0]);
            }
            return position[0] >= 0 && list.findViewHolderForAdapterPosition(position[0]) != null;
        });
        return list.findViewHolderForAdapterPosition(position[0]).itemView;
    }

    /**
     * What a sectioned list shows: each header's title followed by the names under it, e.g.
     * "Friends: Bob Lee, Kim; ". The titles are made by the list's own header adapter.
     */
    public static String sections(RecyclerView list, String column) {
        StickyHeadersAdapter headers = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof StickyHeadersItemDecoration) {
                Object store = field(list.getItemDecorationAt(i), "headerStore");
                headers = (StickyHeadersAdapter) field(store, "adapter");
            }
        }
        String[] names = column(list, column).split(", ");
        StringBuilder out = new StringBuilder();
        long last = Long.MIN_VALUE;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            long id = headers.getHeaderId(i);
            if (id != last) {
                RecyclerView.ViewHolder holder = headers.onCreateViewHolder(list);
                headers.onBindViewHolder(holder, i);
                out.append(i > 0 ? "; " : "").append(((TextView) holder.itemView.findViewById(android.R.id.text1))
                        .getText()).append(": ");
                last = id;
            } else {
                out.append(", ");
            }
            out.append(names[i]);
        }
        return out.toString();
    }

    public static Object field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // the field is the super class's
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Presses the positive button of the dialog showing last. */
    public static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The logged-in user's session, as the app sends it with each call. */
    public static String[] session() {
        Application app = RuntimeEnvironment.getApplication();
        return new String[] {"ID", PrefUtils.getString(app, "pref_id"), "PW", PrefUtils.getString(app, "pref_pw"),
                "Auth", PrefUtils.getString(app, "pref_auth_key")};
    }

    /** The stand-in server stops, and the list, scrolled to its end, asks in vain for its next page. */
    public static void nextPageFails(RecyclerView list) {
        StubServer.stop();
        int toasts = ShadowToast.shownToastCount();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor("next page failed", () -> ShadowToast.shownToastCount() > toasts);
    }

    /** The stand-in server, stopped, starts again from its seed; the app's user logs in anew, as at a new session. */
    public static void serverBack(String email, String password) throws Exception {
        StubServer.start();
        String[] again = sessionOf(email, password);
        Application app = RuntimeEnvironment.getApplication();
        PrefUtils.setString(app, "pref_pw", again[3]);
        PrefUtils.setString(app, "pref_auth_key", again[5]);
    }

    /** Another user's session, logged in at the server (another device). */
    public static String[] sessionOf(String email, String password) {
        JsonObject login = api(new String[0], "userLogin", "Email", email, "Passwd", password);
        return new String[] {"ID", login.get("ID").getAsString(), "PW", login.get("PW").getAsString(),
                "Auth", login.get("Auth").getAsString()};
    }

    /** One call to the stand-in server's own endpoint, as the session's user. */
    public static JsonObject api(String[] session, String call, String... params) {
        try {
            StringBuilder body = new StringBuilder();
            String[][] all = {session, params};
            for (String[] pairs : all) {
                for (int i = 0; i < pairs.length; i += 2) {
                    body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(pairs[i], "UTF-8"))
                            .append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
                }
            }
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.example/API/" + call + ".php").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The subjects (or names) of a list in a server answer, e.g. "JoinedCH" of chList. */
    public static String names(JsonObject answer, String list, String key) {
        StringBuilder out = new StringBuilder();
        answer.getAsJsonArray(list).forEach(e -> out.append(out.length() > 0 ? ", " : "")
                .append(e.getAsJsonObject().get(key).getAsString()));
        return out.toString();
    }
}
