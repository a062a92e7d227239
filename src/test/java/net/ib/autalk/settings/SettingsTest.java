/*
 * Runs the settings screens as a user would, from the main screen's settings menu item through the
 * settings list to each page, and then checks what the screens, the server, the preferences, the
 * provider and the record folder hold. Screen helpers open settings, open a page by list row, go
 * back, tap an options-menu item, pick rows of a MaterialDialog list and read a web page's URL.
 * Server helpers call the API as another client and read StubServer's private backend by
 * reflection, locking on it while copying. setUp starts the app host and tearDown stops it around
 * every test.
 */
package net.ib.autalk.settings;

import static net.ib.autalk.AppHost.ALICE;
import static net.ib.autalk.AppHost.ALICE_PW;
import static net.ib.autalk.AppHost.fragment;
import static net.ib.autalk.AppHost.lastToast;
import static net.ib.autalk.AppHost.string;
import static net.ib.autalk.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.normetix.api.SipConfigManager;
import com.normetix.service.SipService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.ib.autalk.AppHost;
import net.ib.autalk.ListHost;
import net.ib.autalk.R;
import net.ib.autalk.provider.contract.ChannelContract;
import net.ib.autalk.provider.contract.RecordContract;
import net.ib.autalk.provider.contract.FriendContract;
import net.ib.autalk.ui.MainActivity;
import net.ib.autalk.ui.SettingsActivity;
import net.ib.autalk.ui.channel.AccountSettingsFragment;
import net.ib.autalk.ui.channel.AlertSettingsFragment;
import net.ib.autalk.ui.channel.AudioSettingsFragment;
import net.ib.autalk.ui.channel.ChangePasswdDialog;
import net.ib.autalk.ui.channel.GuideFragment;
import net.ib.autalk.ui.channel.HistorySettingsFragment;
import net.ib.autalk.ui.channel.LoginDialog;
import net.ib.autalk.ui.channel.LoginFragment;
import net.ib.autalk.ui.channel.ReportProblemFragment;
import net.ib.autalk.ui.channel.SettingsListFragment;
import net.ib.autalk.ui.channel.SupportFragment;
import net.ib.autalk.ui.channel.WebFragment;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.PrefUtils;
import net.ib.autalk.utils.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/**
 * Settings, profile and account jobs, from the main screen's menu and the settings list as a new
 * user runs them, against the stand-in backend and SIP service.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application, used for preferences, the content resolver and the cache
     * folder.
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

    /*
     * The user's part: screens, lists, menus, dialogs.
     */

    /** Settings from the main screen's menu item, started with the intent the main screen sends. */
    private static SettingsActivity openSettings(MainActivity main) {
        // The menu click only records a started intent; that intent is taken and a
        // SettingsActivity is built and set up from it, as the system would do on a device.
        shadowOf(main).clickMenuItem(R.id.ic_settings);
        Intent intent = AppHost.nextStartedAnywhere(main);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The list fragment must exist and have a view, since openPage finds the list through
        // getView.
        waitFor("settings list", () -> fragment(settings, SettingsListFragment.class) != null
                && fragment(settings, SettingsListFragment.class).getView() != null);
        return settings;
    }

    /** Alice logged in with her SIP account registered, as a controller whose screen can go to the back. */
    private ActivityController<MainActivity> mainLoggedIn() {
        ActivityController<MainActivity> main = ListHost.loggedIn(ALICE, ALICE_PW);
        // Used where a test needs incoming talks or checks that logout unregisters the account, so
        // registration is waited for before returning.
        waitFor("sip account registered", () -> pjsua.acc_is_registered(0));
        return main;
    }

    /** Settings over the main screen, which stops behind it as on a device. */
    private static SettingsActivity openSettingsOver(ActivityController<MainActivity> main) {
        SettingsActivity settings = openSettings(main.get());
        // Settings is set up before main is paused and stopped, as a device stops the covered
        // screen; the logout and delete tests later restart main.
        main.pause().stop();
        return settings;
    }

    /** Taps the settings list's row and waits for its page. */
    private static <T extends Fragment> T openPage(SettingsActivity settings, int row, Class<T> type) {
        // The row index picks the page; the first test maps rows 0 to 4 to account, alert,
        // history, audio and support.
        ListView list = (ListView) fragment(settings, SettingsListFragment.class).getView().findViewById(R.id.list);
        shadowOf(list).performItemClick(row);
        // Waits until the page both exists and is visible, so callers can read its views at once.
        waitFor(type.getSimpleName(), () -> fragment(settings, type) != null && fragment(settings, type).isVisible());
        return fragment(settings, type);
    }

    private static void back(SettingsActivity settings) {
        // Home returns to the list, and the wait requires the list to be visible again.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        waitFor("settings list", () -> fragment(settings, SettingsListFragment.class).isVisible());
    }

    /** Taps an item of the options menu the activity shows for its current page. */
    private static void tapMenu(SettingsActivity settings, int id) {
        // Builds the menu again for the current page and checks the item is there and visible, so
        // a test fails here rather than clicking an item the page does not show.
        RoboMenu menu = new RoboMenu(settings);
        settings.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        assertTrue("menu item shown", item != null && item.isVisible());
        shadowOf(settings).clickMenuItem(id);
    }

    private static String title(SettingsActivity settings) {
        // The title is read from the action bar's custom view.
        return ((TextView) settings.getSupportActionBar().getCustomView().findViewById(R.id.text)).getText().toString();
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private static MaterialDialog dialog() {
        // Settles first so a dialog just opened is the latest one ShadowDialog recorded; the cast
        // requires it to be a MaterialDialog.
        AppHost.settle(100);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps these rows of the shown list dialog, then its positive button. */
    private static void choose(MaterialDialog dialog, int... rows) {
        for (int row : rows) {
            // Rows are clicked by adapter position in the dialog's RecyclerView, each click
            // toggling that row; the positive button then applies the choice.
            dialog.getRecyclerView().findViewHolderForAdapterPosition(row).itemView.performClick();
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        AppHost.settle(100);
    }

    private static WebFragment shownWebPage(SettingsActivity settings) {
        waitFor("web page", () -> fragment(settings, WebFragment.class) != null && fragment(settings, WebFragment.class).isVisible());
        return fragment(settings, WebFragment.class);
    }

    private static String loadedUrl(WebFragment web) {
        // The WebView's shadow records the last loadUrl, which is the page's address.
        return shadowOf((WebView) web.getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /*
     * What the server and the device hold.
     */

    private static String[] login(String email, String password) {
        // Alternating parameter names and values for a userLogin call.
        return new String[] {"Email", email, "Passwd", password};
    }

    /** Asks the stand-in server as another client would; its answer as a map. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> api(String[] session, String call) {
        // Gson parses the reply into a generic map, so Success comes back as a Boolean.
        return new Gson().fromJson(ListHost.api(session, call), Map.class);
    }

    /** The stand-in server's state (it has no call that lists inquiries or push ids). */
    private static Object backend() throws Exception {
        // backend is a private static field, so get takes null as its instance.
        Field field = StubServer.class.getDeclaredField("backend");
        field.setAccessible(true);
        return field.get(null);
    }

    /** The inquiries the stand-in server holds. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> inquiries() throws Exception {
        Object backend = backend();
        // Locks on the backend while copying and returns the copy, so later server changes do not
        // alter what the caller holds.
        synchronized (backend) {
            return new ArrayList<>((List<Map<String, String>>) ListHost.field(backend, "inquiries"));
        }
    }

    /** The push id the stand-in server holds for a user, as sent with the user's last login. */
    @SuppressWarnings("unchecked")
    private static String deviceToken(String id) throws Exception {
        Object backend = backend();
        synchronized (backend) {
            // Finds the user by id in the backend's users map, then the DeviceToken entry in that
            // user's device map.
            Object user = ((Map<String, Object>) ListHost.field(backend, "users")).get(id);
            return ((Map<String, String>) ListHost.field(user, "device")).get("DeviceToken");
        }
    }

    /** The width of the full picture the server serves for a profile photo's URL. */
    private static int servedWidth(String photoUrl) throws IOException {
        // Swapping _Q.jpg for .jpg gives the full picture's URL; ImageIO fetches and decodes it so
        // its width can be compared with the uploaded image.
        BufferedImage image = ImageIO.read(new URL(photoUrl.replace("_Q.jpg", ".jpg")));
        return image.getWidth();
    }

    /** A width x height picture written as PNG, as a gallery or camera app leaves it. */
    private static void writeImage(File file, int width, int height) throws IOException {
        // Creates any missing folders, fills the bitmap red and writes it as PNG, which ignores
        // the quality value of 100.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private int count(Uri uri) {
        // Counts a table's rows with a full query.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** A talk from Bob to Alice, ended by him; the call code keeps it as history if she chose so. */
    private static void talkFromBob() {
        // F1002 is both the caller id and the target; a negative call index fails the test at
        // once.
        int call = SipService.injectIncomingTalk("Bob Lee", "F1002", "F1002", null);
        assertTrue(call >= 0);
        // The hang-up is sent only after the call exists and has reached state 5.
        waitFor("talk answered", () -> pjsua.get_call(call) != null && pjsua.get_call(call).state == 5);
        SipService.remoteBye(call);
        // The call has ended once pjsua no longer returns it.
        waitFor("talk ended", () -> pjsua.get_call(call) == null);
        AppHost.settle(300);
    }

    private static String[] recordFiles() {
        // File.list returns null when the folder is missing, which would make the length checks
        // throw.
        return new File(StorageUtils.getRecordPath()).list();
    }

    private static String repeat(char c, int n) {
        // n NUL characters each replaced by c; with 'a' and 3 the result is "aaa".
        return new String(new char[n]).replace('\0', c);
    }

    /*
     * 1. Settings and its pages.
     */

    @Test
    public void settingsOpensFromTheMenuAndEachPageFromTheList() {
        SettingsActivity settings = openSettings(AppHost.loggedIn(ALICE, ALICE_PW));
        assertEquals(string(R.string.action_settings), title(settings));
        Class<?>[] pages = {AccountSettingsFragment.class, AlertSettingsFragment.class, HistorySettingsFragment.class,
                AudioSettingsFragment.class, SupportFragment.class};
        int[] titles = {R.string.account, R.string.alert, R.string.talking_history, R.string.audio, R.string.support};
        // Each page's title must match its string, and going back must restore the settings title.
        for (int row = 0; row < pages.length; row++) {
            openPage(settings, row, pages[row].asSubclass(Fragment.class));
            assertEquals(string(titles[row]), title(settings));
            back(settings);
            assertEquals(string(R.string.action_settings), title(settings));
        }
    }

    /*
     * 2. The profile.
     */

    @Test
    public void profileEditsAreSavedAndShownWhenReopened() {
        SettingsActivity settings = openSettings(AppHost.loggedIn(ALICE, ALICE_PW));
        AccountSettingsFragment page = openPage(settings, 0, AccountSettingsFragment.class);
        // The profile fills in after the page shows, so the name is waited for before the other
        // fields are read.
        waitFor("profile", () -> "Alice Kim".equals(text(page, R.id.name)));
        assertEquals(string(R.string.woman), text(page, R.id.gender_text));
        assertEquals("1990", text(page, R.id.birth_text));

        ((EditText) page.getView().findViewById(R.id.name)).setText("Alice Park");
        ((EditText) page.getView().findViewById(R.id.about)).setText("Cycling to work");
        page.getView().findViewById(R.id.gender).performClick();
        // Gender row 0 is picked; the reopened page later shows it as man.
        choose(dialog(), 0);
        page.getView().findViewById(R.id.birth).performClick();
        MaterialDialog birth = dialog();
        DatePicker picker = (DatePicker) birth.getCustomView().findViewById(R.id.datepicker);
        // Only the year may be edited: the platform's day and month fields, found by their android
        // ids, must be gone.
        for (String hidden : new String[] {"day", "month"}) {
            int id = Resources.getSystem().getIdentifier(hidden, "id", "android");
            assertEquals(hidden, View.GONE, picker.findViewById(id).getVisibility());
        }
        // DatePicker months start at 0, so this is January 1985; only the year is checked later.
        picker.updateDate(1985, 0, 1);
        birth.getActionButton(DialogAction.POSITIVE).performClick();
        page.getView().findViewById(R.id.lang).performClick();
        choose(dialog(), 1, 2); // Korean off, Japanese on
        ((SwitchCompat) page.getView().findViewById(R.id.switcher1)).setChecked(false);
        // The switch was turned off before applying; the server check below expects HideRecommend
        // Y.
        page.getView().findViewById(R.id.apply_btn).performClick();
        waitFor("saved", () -> string(R.string.changed).equals(lastToast()));

        // The reopened page loads the profile again, and the name wait covers that load.
        AccountSettingsFragment again = openPage(settings, 0, AccountSettingsFragment.class);
        waitFor("profile again", () -> "Alice Park".equals(text(again, R.id.name)));
        assertEquals("Cycling to work", text(again, R.id.about));
        assertEquals(string(R.string.man), text(again, R.id.gender_text));
        assertEquals("1985", text(again, R.id.birth_text));
        assertEquals("English, Japanese", text(again, R.id.lang_text));
        assertFalse(((SwitchCompat) again.getView().findViewById(R.id.switcher1)).isChecked());
        Map<String, Object> held = api(ListHost.session(), "getProfile");
        // Joins the server's six fields into one string, so a single assertion shows every
        // mismatch.
        assertEquals("Alice Park|Cycling to work|M|1985|Y|[en, ja]", held.get("Name") + "|" + held.get("About") + "|"
                + held.get("Gender") + "|" + held.get("Birth") + "|" + held.get("HideRecommend") + "|" + held.get("Language"));
    }

    @Test
    public void profileRefusesBadNameAndAboutLengthsAndLanguageCountsOutsideOneToThree() {
        SettingsActivity settings = openSettings(AppHost.loggedIn(ALICE, ALICE_PW));
        AccountSettingsFragment page = openPage(settings, 0, AccountSettingsFragment.class);
        waitFor("profile", () -> "Alice Kim".equals(text(page, R.id.name)));
        EditText name = (EditText) page.getView().findViewById(R.id.name);
        EditText about = (EditText) page.getView().findViewById(R.id.about);
        // Each case is name, about and expected toast: an empty name, a two-letter Latin name, a
        // one-character Hangul name, a 256-character name, and a valid name with a 256-character
        // about.
        String[][] cases = {{"", "", string(R.string.wrong_name)}, {"Al", "", string(R.string.error_min_name)},
                {"김", "", string(R.string.error_min_name)}, {repeat('a', 256), "", string(R.string.error_max_name)},
                {"Alice Park", repeat('b', 256), string(R.string.error_create_desc)}};
        for (String[] c : cases) {
            name.setText(c[0]);
            about.setText(c[1]);
            page.getView().findViewById(R.id.apply_btn).performClick();
            // The toast is read right after the click with no wait, so each refusal has to come
            // from a check made on the device during the click.
            assertEquals(c[0], c[2], lastToast());
        }
        AppHost.settle(300);
        // After all five refusals the server still holds the old name.
        assertEquals("Alice Kim", api(ListHost.session(), "getProfile").get("Name"));

        page.getView().findViewById(R.id.lang).performClick();
        MaterialDialog first = dialog();
        choose(first, 0, 1); // English and Korean off: none left
        assertEquals(string(R.string.error_language), lastToast());
        // After the refusal the language dialog opens again as a new dialog object that is
        // showing.
        MaterialDialog reopened = dialog();
        assertNotSame(first, reopened);
        assertTrue(reopened.isShowing());
        choose(reopened, 2, 3); // Japanese and Chinese on: four
        assertEquals(string(R.string.error_language), lastToast());
        // Both refusals leave the shown languages at Korean, English.
        assertEquals("Korean, English", text(page, R.id.lang_text));
    }

    /*
     * 3. The photo.
     */

    @Test
    public void photoFromThePickerAndFromTheCameraIsShownAndUploaded() throws Exception {
        SettingsActivity settings = openSettings(AppHost.loggedIn(ALICE, ALICE_PW));
        AccountSettingsFragment page = openPage(settings, 0, AccountSettingsFragment.class);
        waitFor("profile", () -> "Alice Kim".equals(text(page, R.id.name)));
        ImageView photo = (ImageView) page.getView().findViewById(R.id.photo_img);

        // Row 1 picks the gallery; the started chooser must wrap a GET_CONTENT intent.
        page.getView().findViewById(R.id.photo_picker).performClick();
        choose(dialog(), 1);
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File picked = new File(app.getCacheDir(), "picked.png");
        writeImage(picked, 40, 30);
        // The result carries a file URI of a 40 x 30 PNG, as a picker returns one.
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The thumbnail URL preference becomes non-empty only after the upload, so it signals that
        // the upload finished.
        waitFor("picked photo uploaded", () -> !PrefUtils.getString(app, "pref_thumb_url").isEmpty());
        assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        String first = PrefUtils.getString(app, "pref_thumb_url");
        // The server's Photo is the same URL, and the full picture it serves is 40 pixels wide.
        assertEquals(first, api(ListHost.session(), "getProfile").get("Photo"));
        assertEquals(40, servedWidth(first));

        page.getView().findViewById(R.id.photo_picker).performClick();
        // Row 0 picks the camera; a camera writes where EXTRA_OUTPUT points, so the test writes a
        // 30 x 50 picture there and returns no data intent.
        choose(dialog(), 0);
        Intent camera = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        writeImage(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 30, 50);
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, null);
        // The second upload is done once the thumbnail URL differs from the first one.
        waitFor("camera photo uploaded", () -> !first.equals(PrefUtils.getString(app, "pref_thumb_url")));
        assertEquals(50, ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight());
        assertEquals(30, servedWidth((String) api(ListHost.session(), "getProfile").get("Photo")));
    }

    /*
     * 4. The password.
     */

    private static ChangePasswdDialog openPasswordDialog(SettingsActivity settings) {
        // The change-password item is in the account page's menu.
        openPage(settings, 0, AccountSettingsFragment.class);
        tapMenu(settings, R.id.ic_change_passwd);
        waitFor("password dialog", () -> fragment(settings, ChangePasswdDialog.class) != null
                && fragment(settings, ChangePasswdDialog.class).getView() != null);
        return fragment(settings, ChangePasswdDialog.class);
    }

    private static void submitPasswords(ChangePasswdDialog dialog, String current, String next, String confirm) {
        ((EditText) dialog.getView().findViewById(R.id.et_current_passwd)).setText(current);
        ((EditText) dialog.getView().findViewById(R.id.et_passwd)).setText(next);
        ((EditText) dialog.getView().findViewById(R.id.et_passwd_confirm)).setText(confirm);
        // Sends the current, new and confirm fields with the dialog's second button.
        dialog.getView().findViewById(R.id.dialog_btn2).performClick();
    }

    @Test
    public void changedPasswordLogsInAndTheOldOneNoLonger() {
        SettingsActivity settings = openSettings(AppHost.loggedIn(ALICE, ALICE_PW));
        submitPasswords(openPasswordDialog(settings), ALICE_PW, "spring2026", "spring2026");
        // Success shows the changed toast and then closes the dialog fragment.
        waitFor("changed", () -> string(R.string.changed).equals(lastToast()));
        waitFor("dialog closed", () -> fragment(settings, ChangePasswdDialog.class) == null);
        // The server must accept the new password and refuse the old one.
        assertEquals(Boolean.TRUE, api(login(ALICE, "spring2026"), "userLogin").get("Success"));
        assertEquals(Boolean.FALSE, api(login(ALICE, ALICE_PW), "userLogin").get("Success"));
    }

    @Test
    public void passwordChangeRefusesEmptyShortMismatchedAndWrongCurrentPasswords() {
        SettingsActivity settings = openSettings(AppHost.loggedIn(ALICE, ALICE_PW));
        ChangePasswdDialog dialog = openPasswordDialog(settings);
        // The empty current password and the three-letter new one both give the minimum-length
        // toast, and the mismatch gives its own toast, all read without waiting.
        submitPasswords(dialog, "", "spring2026", "spring2026");
        assertEquals(string(R.string.error_min_passwd), lastToast());
        submitPasswords(dialog, ALICE_PW, "abc", "abc");
        assertEquals(string(R.string.error_min_passwd), lastToast());
        submitPasswords(dialog, ALICE_PW, "spring2026", "spring2027");
        assertEquals(string(R.string.error_wrong_passwd), lastToast());
        submitPasswords(dialog, "not-her-password", "spring2026", "spring2026");
        waitFor("the server's refusal", () -> "The current password is wrong.".equals(lastToast()));
        // After the server refuses the wrong current password, the dialog stays open and the old
        // password still logs in.
        assertNotNull(fragment(settings, ChangePasswdDialog.class));
        assertEquals(Boolean.TRUE, api(login(ALICE, ALICE_PW), "userLogin").get("Success"));
    }

    /*
     * 5. The privacy policy.
     */

    @Test
    public void privacyPolicyOpensFromTheAccountPageAndClosesBackToIt() {
        SettingsActivity settings = openSettings(AppHost.loggedIn(ALICE, ALICE_PW));
        AccountSettingsFragment page = openPage(settings, 0, AccountSettingsFragment.class);
        // The privacy link opens the web page over the account page with the action bar hidden.
        page.getView().findViewById(R.id.privacy_policy).performClick();
        WebFragment web = shownWebPage(settings);
        assertEquals("https://app.example/Privacy.php", loadedUrl(web));
        assertFalse(settings.getSupportActionBar().isShowing());
        // Closing removes the web fragment and brings back the action bar and the account title.
        web.getView().findViewById(R.id.close_btn).performClick();
        waitFor("account page again", () -> page.isVisible() && fragment(settings, WebFragment.class) == null);
        assertTrue(settings.getSupportActionBar().isShowing());
        assertEquals(string(R.string.account), title(settings));
    }

    /*
     * 6, 7. Alerts and audio.
     */

    @Test
    public void alertChoicesAreSavedUnderTheCallCodesKeys() {
        SettingsActivity settings = openSettings(AppHost.loggedIn(ALICE, ALICE_PW));
        AlertSettingsFragment page = openPage(settings, 1, AlertSettingsFragment.class);
        // Both switches start on.
        SwitchCompat newAlert = (SwitchCompat) page.getView().findViewById(R.id.new_alert_switch);
        SwitchCompat stopRing = (SwitchCompat) page.getView().findViewById(R.id.stop_ring_switch);
        assertTrue(newAlert.isChecked() && stopRing.isChecked());
        newAlert.performClick();
        stopRing.performClick();
        // Each click writes 0 at once under its key; reading with a default of 1 tells a stored 0
        // from a missing key.
        assertEquals(0, PrefUtils.getInt(app, "pref_new_alert", 1));
        assertEquals(0, PrefUtils.getInt(app, "pref_stop_ring", 1));

        back(settings);
        AlertSettingsFragment again = openPage(settings, 1, AlertSettingsFragment.class);
        SwitchCompat newAlertAgain = (SwitchCompat) again.getView().findViewById(R.id.new_alert_switch);
        // Reopened, the switch shows the saved 0, and clicking it writes 1 back.
        assertFalse(newAlertAgain.isChecked());
        newAlertAgain.performClick();
        assertEquals(1, PrefUtils.getInt(app, "pref_new_alert", 1));
    }

    /** Drags the bar's thumb to the given level, as a finger does. */
    private static void drag(SeekBar bar, int level) {
        // x is the left padding plus level/max of the track width: with max 10, a 100-pixel track
        // and no padding, level 3 gives x = 30.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * level / (float) bar.getMax();
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point, 50 ms apart, tap the bar at that level.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void speakerLevelsAreSavedWhereTheTalkScreenReadsThem() {
        SettingsActivity settings = openSettings(AppHost.loggedIn(ALICE, ALICE_PW));
        AudioSettingsFragment page = openPage(settings, 3, AudioSettingsFragment.class);
        drag((SeekBar) page.getView().findViewById(R.id.speaker_level), 3);
        drag((SeekBar) page.getView().findViewById(R.id.bt_speaker_level), 6);
        // Read back as TalkActivity.updateUIFromMedia reads them.
        assertEquals(3, (int) (SipConfigManager.getPreferenceFloatValue(app, "snd_speaker_level") * 10));
        // The tests expect each level stored as a float that, times 10 and truncated, gives the
        // level back: 3 and 6 here.
        assertEquals(6, (int) (SipConfigManager.getPreferenceFloatValue(app, "snd_bt_speaker_level") * 10));

        back(settings);
        AudioSettingsFragment again = openPage(settings, 3, AudioSettingsFragment.class);
        // Reopened, both bars show the saved levels.
        assertEquals(3, ((SeekBar) again.getView().findViewById(R.id.speaker_level)).getProgress());
        assertEquals(6, ((SeekBar) again.getView().findViewById(R.id.bt_speaker_level)).getProgress());
    }

    /*
     * 8. History.
     */

    @Test
    public void historySavingSizeAndDeletingAllHistory() {
        // Settings stays over a stopped main screen, with SIP registered, while the talk arrives.
        SettingsActivity settings = openSettingsOver(mainLoggedIn());
        talkFromBob();
        waitFor("talk kept", () -> count(RecordContract.CONTENT_URI) == 1);
        // One talk leaves one record row and one file.
        assertEquals(1, recordFiles().length);

        HistorySettingsFragment page = openPage(settings, 2, HistorySettingsFragment.class);
        // The expected size comes from AppUtils on the record folder; requiring it not to start
        // with "0 " makes the later 0 MB check show a change.
        String size = AppUtils.formatFileSize(AppUtils.getStorageSize(new File(StorageUtils.getRecordPath())));
        assertFalse(size.startsWith("0 "));
        waitFor("history size", () -> size.equals(text(page, R.id.history_size)));

        tapMenu(settings, R.id.delete_all_history);
        // Confirming must empty both the record table and the folder and make the page show 0 MB.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("size after deleting", () -> "0 MB".equals(text(page, R.id.history_size)));
        assertEquals(0, count(RecordContract.CONTENT_URI));
        assertEquals(0, recordFiles().length);

        SwitchCompat save = (SwitchCompat) page.getView().findViewById(R.id.save_history_switch);
        assertTrue(save.isChecked());
        // Turning saving off writes 0, and a later talk from Bob then adds no record.
        save.performClick();
        assertEquals(0, PrefUtils.getInt(app, "pref_save_history", 1));
        talkFromBob();
        // Read right after talkFromBob, whose 300 ms settle gives a record time to appear.
        assertEquals(0, count(RecordContract.CONTENT_URI));
    }

    /*
     * 9. Support.
     */

    private static ReportProblemFragment openReport(SettingsActivity settings, SupportFragment support) {
        // The report link replaces the support page with the report page, titled with the report
        // string.
        support.getView().findViewById(R.id.report_problem).performClick();
        waitFor("report page", () -> fragment(settings, ReportProblemFragment.class) != null
                && fragment(settings, ReportProblemFragment.class).isVisible());
        assertEquals(string(R.string.report_a_problem), title(settings));
        return fragment(settings, ReportProblemFragment.class);
    }

    @Test
    public void supportLinksOpenInTheWebPageAndAProblemReportIsSent() throws Exception {
        SettingsActivity settings = openSettings(AppHost.loggedIn(ALICE, ALICE_PW));
        SupportFragment support = openPage(settings, 4, SupportFragment.class);
        int[] links = {R.id.privacy_policy, R.id.reset_passwd};
        String[] urls = {"https://app.example/Privacy.php", "https://app.example/ResetPasswd.php"};
        for (int i = 0; i < links.length; i++) {
            // Each support link must open the web page at its URL, and closing it must return to
            // support.
            support.getView().findViewById(links[i]).performClick();
            WebFragment web = shownWebPage(settings);
            assertEquals(urls[i], loadedUrl(web));
            web.getView().findViewById(R.id.close_btn).performClick();
            waitFor("support again", () -> support.isVisible() && fragment(settings, WebFragment.class) == null);
        }

        ReportProblemFragment report = openReport(settings, support);
        ((EditText) report.getView().findViewById(R.id.report_text)).setText("The talk button sticks after a call.");
        // Send is a menu item of the report page; success shows the done toast and returns to
        // support.
        tapMenu(settings, R.id.ic_report_send);
        waitFor("sent", () -> string(R.string.done).equals(lastToast()));
        waitFor("support again", () -> support.isVisible() && !report.isVisible());
        // The server must hold exactly one inquiry, with Alice's id F1001, the text and OS
        // Android.
        List<Map<String, String>> held = inquiries();
        assertEquals(1, held.size());
        assertEquals("F1001|The talk button sticks after a call.|Android",
                held.get(0).get("ID") + "|" + held.get(0).get("Text") + "|" + held.get(0).get("OS"));
    }

    @Test
    public void anEmptyReportIsNotSentAndABlankOneShowsTheServersRefusal() throws Exception {
        SettingsActivity settings = openSettings(AppHost.loggedIn(ALICE, ALICE_PW));
        ReportProblemFragment report = openReport(settings, openPage(settings, 4, SupportFragment.class));
        // The latest toast and dialog are kept first; an empty report must change neither, as a
        // send would show a progress dialog.
        String toastBefore = lastToast();
        Dialog dialogBefore = ShadowDialog.getLatestDialog();
        tapMenu(settings, R.id.ic_report_send);
        AppHost.settle(500);
        assertSame("no progress: nothing sent", dialogBefore, ShadowDialog.getLatestDialog());
        assertEquals(toastBefore, lastToast());

        ((EditText) report.getView().findViewById(R.id.report_text)).setText("   ");
        tapMenu(settings, R.id.ic_report_send);
        // Whitespace gets past the device's empty check and reaches the server, whose refusal text
        // is shown.
        waitFor("the server's refusal", () -> "Write your question first.".equals(lastToast()));
        // After settling the refusal is still the latest toast, the report page still shows, and
        // no inquiry was stored.
        AppHost.settle(300);
        assertEquals("Write your question first.", lastToast());
        assertTrue(report.isVisible());
        assertEquals(0, inquiries().size());
    }

    /*
     * 10, 11. Log out, delete the account.
     */

    @Test
    public void logoutTellsTheServerClearsLocalDataStopsSipAndShowsTheLogin() throws Exception {
        ActivityController<MainActivity> main = mainLoggedIn();
        // Friends and a push id must exist first, so their clearing or keeping by logout can be
        // seen.
        waitFor("friends stored", () -> count(FriendContract.CONTENT_URI) > 0);
        waitFor("push id", () -> !PrefUtils.getString(app, "pref_gcm_id").isEmpty());
        String pushId = PrefUtils.getString(app, "pref_gcm_id");
        // The session is kept to show later that the server no longer accepts it.
        String[] session = ListHost.session();
        SettingsActivity settings = openSettingsOver(main);
        openPage(settings, 0, AccountSettingsFragment.class);
        tapMenu(settings, R.id.ic_logout);
        // Logout finishes settings; main is then restarted and resumed, as when it comes back to
        // the front.
        waitFor("settings closed", settings::isFinishing);
        main.restart().resume();
        waitFor("login screen", () -> fragment(main.get(), LoginFragment.class) != null
                && fragment(main.get(), LoginDialog.class) != null);

        // The old session fails, the id and key preferences are empty, friends and channels are
        // gone and SIP is unregistered.
        assertEquals(Boolean.FALSE, api(session, "getProfile").get("Success"));
        assertEquals("", PrefUtils.getString(app, "pref_id") + PrefUtils.getString(app, "pref_auth_key"));
        assertEquals(0, count(FriendContract.CONTENT_URI) + count(ChannelContract.CONTENT_URI));
        assertFalse(pjsua.acc_is_registered(0));

        // The device's push id and guide flag stay: the next user's login sends the id, no guide shows.
        AppHost.submitLogin(main.get(), "bob@autalk.example", "bob12345");
        // Once Bob is logged in on the same device, the server must hold the earlier push id under
        // F1002.
        waitFor("bob logged in", () -> "F1002".equals(PrefUtils.getString(app, "pref_id")));
        assertEquals(pushId, deviceToken("F1002"));
        // A new launch shows no guide, so the guide flag outlived the logout.
        assertNull(fragment(AppHost.launch().get(), GuideFragment.class));
    }

    @Test
    public void deleteAccountAfterConfirmingRemovesItOnTheServerAndShowsTheLogin() {
        ActivityController<MainActivity> main = mainLoggedIn();
        SettingsActivity settings = openSettingsOver(main);
        openPage(settings, 0, AccountSettingsFragment.class);
        tapMenu(settings, R.id.ic_delete_account);
        // The negative button cancels: settings stays open and the account still answers on the
        // server.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        AppHost.settle(300);
        assertFalse(settings.isFinishing());
        assertEquals(Boolean.TRUE, api(ListHost.session(), "getProfile").get("Success"));

        tapMenu(settings, R.id.ic_delete_account);
        // Confirming finishes settings, and once main resumes the login screen shows.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("settings closed", settings::isFinishing);
        main.restart().resume();
        waitFor("login screen", () -> fragment(main.get(), LoginFragment.class) != null
                && fragment(main.get(), LoginDialog.class) != null);
        assertEquals("", PrefUtils.getString(app, "pref_id"));
        // The id preference is empty and a login with the old credentials now answers error code
        // 201.
        assertEquals("201", api(login(ALICE, ALICE_PW), "userLogin").get("ErrorCode"));
    }
}
