package com.normetix.utils;

/**
 * Stand-in for the SIP engine's native timer bridge: the fake stack has no native timers and
 * never asks for one, so there is nothing to schedule.
 */
public class PjTimers {

    public static int schedule(int entryPtr, int delayMsec, int timerId) {
        return 0;
    }

    public static int cancel(int entryPtr, int timerId) {
        return 0;
    }
}
