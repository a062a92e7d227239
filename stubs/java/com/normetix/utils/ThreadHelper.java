package com.normetix.utils;

import android.os.HandlerThread;

/**
 * Stand-in for the SIP engine's thread helper.
 */
public class ThreadHelper {
    private static final long JOIN_MS = 5000;

    /**
     * Quits the thread's looper once the messages already due are handled, and when wait is set
     * waits for the thread to end (at most a few seconds).
     */
    public static void stopHandlerThread(HandlerThread thread, boolean wait) {
        if (thread == null) {
            return;
        }
        thread.quitSafely();
        if (wait && thread != Thread.currentThread()) {
            try {
                thread.join(JOIN_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
