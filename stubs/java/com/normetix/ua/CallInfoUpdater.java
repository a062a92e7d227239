package com.normetix.ua;

import com.normetix.service.SipService;
import com.normetix.service.impl.SipCallSessionImpl;

import org.pjsip.pjsua.StackCall;
import org.pjsip.pjsua.pjsip_event;
import org.pjsip.pjsua.pjsua;

/**
 * Stand-in for the SIP engine's call info reader: fills a session from the fake stack's call
 * table ({@link pjsua}) and the recorder.
 */
public class CallInfoUpdater {

    public static void updateFromStack(SipCallSessionImpl session, pjsip_event e, SipService service) {
        StackCall call = pjsua.get_call(session.getCallId());
        if (call == null) {
            // Gone from the stack: over.
            session.callState = 6;
            session.mediaStatus = 0;
        } else {
            session.callState = call.state;
            session.mediaStatus = call.mediaStatus;
            session.confPort = call.confPort;
            session.remoteContact = call.remoteContact;
            session.lastStatusCode = call.lastStatusCode;
            session.lastStatusComment = call.lastStatusComment;
            session.lastReasonCode = call.lastReasonCode;
            session.incoming = call.incoming;
            if (call.connectStart != 0) {
                session.connectStart = call.connectStart;
            }
        }
        CallService calls = service == null ? null : service.getCallService();
        String recordPath = calls == null ? null : calls.getRecordPath(session.getCallId());
        if (recordPath != null) {
            session.recordPath = recordPath;
        }
    }
}
