package com.normetix.ua.earlylock;

import org.pjsip.pjsua.EarlyLockCallback;

/**
 * Turns each native early lock request into a short wake lock thread.
 */
class EarlyLockCallbackImpl extends EarlyLockCallback {

    final EarlyLockModule module;

    EarlyLockCallbackImpl(EarlyLockModule mod) {
        module = mod;
    }

    /**
     * Each callback starts its own thread, so overlapping requests hold separate locks.
     */
    @Override
    public void on_create_early_lock() {
        // Hold a partial wake lock for two seconds
        new EarlyLockThread(module, 2000L).start();
    }

}
