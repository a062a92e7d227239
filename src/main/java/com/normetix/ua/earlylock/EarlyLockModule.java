/*
 * Connects the native early-lock hook to Android power management: initModule starts the native
 * module and registers a callback that starts a thread holding a partial wake lock for two seconds
 * on each request. setContext must run first, since that thread reads powerManager.
 */
package com.normetix.ua.earlylock;

import android.content.Context;
import android.os.PowerManager;

import com.normetix.api.SipProfile;
import com.normetix.ua.SipModule;

import org.pjsip.pjsua.pjsua;

public class EarlyLockModule implements SipModule {

    PowerManager powerManager;
    private EarlyLockCallbackImpl callback;

    // Initializes the native early lock module and registers its callback
    @Override
    public void initModule() {
        pjsua.mod_earlylock_init();

        callback = new EarlyLockCallbackImpl(this);
        pjsua.mod_earlylock_set_callback(callback);
    }

    @Override
    public void onAccountChanged(int id_acc, SipProfile acc) {
    }

    @Override
    public void setContext(Context ctxt) {
        powerManager = (PowerManager) ctxt.getSystemService(Context.POWER_SERVICE);
    }

}
