package com.normetix.ua;

import com.normetix.utils.AppLog;

import org.pjsip.pjsua.pjsua;

/**
 * Hangs a call up off the stack's callback thread. Nothing is done for call id -1 (no call).
 */
class HangupRunnable implements Runnable {

    final SipUaReceiver receiver;
    final int callId;

    HangupRunnable(SipUaReceiver receiver, int callId) {
        this.receiver = receiver;
        this.callId = callId;
    }

    @Override
    public void run() {
        if (callId == -1) {
            return;
        }
        AppLog.error("SIP UA Receiver", "hangup callId = " + callId);
        pjsua.call_hangup(callId, 0, null, null);
    }

}
