package com.normetix.d;

import android.content.Context;

import com.normetix.api.SipCallSession;

/**
 * Stand-in for the SIP engine's call-state label helper (name kept as the app calls it).
 */
public class b_2 {
    private static final String[] LABELS = { "NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING",
            "CONFIRMED", "DISCONNECTED" };

    public static String a(SipCallSession session, Context context) {
        int state = session == null ? -1 : session.getCallState();
        return state >= 0 && state < LABELS.length ? LABELS[state] : "NONE";
    }
}
