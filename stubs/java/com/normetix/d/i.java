package com.normetix.d;

import android.content.Context;

/**
 * Stand-in for a SIP engine helper the talk screen constructs and never uses (name kept as the
 * app calls it).
 */
public class i {

    public i(Context context) {
    }
}
