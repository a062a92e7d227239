/*
 * Holds a partial wake lock for a fixed delay. The lock is acquired in the constructor, on the
 * caller's thread, so it is held before start; run sleeps delayMs and releases it even after an
 * interruption.
 */
package com.normetix.ua.earlylock;

import android.os.PowerManager;

import com.normetix.utils.AppLog;

class EarlyLockThread extends Thread {

    final EarlyLockModule module;
    private final long delayMs;
    private PowerManager.WakeLock wakeLock;

    EarlyLockThread(EarlyLockModule inModule, long inDelay) {
        module = inModule;
        delayMs = inDelay;
        wakeLock = module.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.normetix.earlylock");
        wakeLock.acquire();
    }

    @Override
    public void run() {
        try {
            AppLog.debug("EarlyLockModule", "We entered a partial early lock");
            sleep(delayMs);
        } catch (InterruptedException e) {
            AppLog.error("EarlyLockModule", "Unable to lock");
        }
        wakeLock.release();
    }

}
