package com.flurry.android;

import android.content.Context;

/**
 * Plain stand-in for the Flurry analytics service, which is not rebuilt here: sessions and events
 * are accepted and go nowhere.
 */
public class FlurryAgent {

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void onEvent(String eventId) {
    }
}
