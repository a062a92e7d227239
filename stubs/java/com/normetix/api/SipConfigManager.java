package com.normetix.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the SIP engine's settings store: float settings (speaker levels) in the engine's
 * own SharedPreferences.
 */
public class SipConfigManager {
    private static final String PREFS = "normetix_sip_config";
    /** Level when none was set yet: the middle of the range 0..1. */
    private static final float DEFAULT_LEVEL = 0.5f;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setPreferenceFloatValue(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }

    public static float getPreferenceFloatValue(Context context, String key) {
        return prefs(context).getFloat(key, DEFAULT_LEVEL);
    }
}
