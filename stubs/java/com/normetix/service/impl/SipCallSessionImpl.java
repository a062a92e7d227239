package com.normetix.service.impl;

import com.normetix.api.SipCallSession;

/**
 * Stand-in for the SIP engine's writable call session, kept by the receiver for each call.
 */
public class SipCallSessionImpl extends SipCallSession {

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public void setIsRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }

    public void setCanRecord(boolean canRecord) {
        this.canRecord = canRecord;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public void setConnectStart(long connectStart) {
        this.connectStart = connectStart;
    }

    /** Nothing native is held here. */
    public void release() {
    }
}
