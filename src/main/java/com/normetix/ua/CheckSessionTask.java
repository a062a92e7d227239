package com.normetix.ua;

import com.normetix.utils.AppLog;

import java.util.TimerTask;

/**
 * Runs the receiver's periodic session check on the check timer.
 */
class CheckSessionTask extends TimerTask {

    final SipUaReceiver receiver;

    CheckSessionTask(SipUaReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * An exception escaping a TimerTask would cancel the timer, so it is logged here and the
     * next check still runs.
     */
    @Override
    public void run() {
        try {
            receiver.checkSessions();
        } catch (Exception e) {
            AppLog.error("SIP UA Receiver", "checkSessions failed", e);
        }
    }

}
