package net.ib.autalk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

/**
 * One SharedPreferences store behind every accessor, so a key written under one name is read
 * under any other. Strings read "" when unset; getLong and getPrefInt read -1, which their callers
 * take as "none".
 */
public class PrefUtils {

    /** The keys of the signed-in account that clearAccount removes. */
    private static final String[] ACCOUNT_KEYS = {
            "pref_id", "pref_pw", "pref_auth_key", "pref_domain", "pref_name", "pref_account_id"
    };

    /** The keys of the device, not of an account, that clearPreferences keeps. */
    private static final List<String> DEVICE_KEYS = Arrays.asList("pref_gcm_id", "pref_app_version", "pref_guide_closed");

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static String getPref(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static String getPrefString(Context context, String key) {
        return getPref(context, key);
    }

    public static String getString(Context context, String key) {
        return getPref(context, key);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setString(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    public static int getPrefInt(Context context, String key) {
        return getInt(context, key, -1);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void setInt(Context context, String key, int value) {
        putInt(context, key, value);
    }

    public static void setPrefInt(Context context, String key, int value) {
        putInt(context, key, value);
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, -1L);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void clearAccount(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : ACCOUNT_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }

    /** Clears every key but the device's own (push registration, guide closed). */
    public static void clearPreferences(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : prefs(context).getAll().keySet()) {
            if (!DEVICE_KEYS.contains(key)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
