package org.pjsip.pjsua;

/**
 * A row of the fake stack's call table ({@link pjsua}); {@link pjsua#get_call} hands out copies.
 * States are pjsip's (0 NULL, 1 CALLING, 2 INCOMING, 3 EARLY, 4 CONNECTING, 5 CONFIRMED,
 * 6 DISCONNECTED); media status 0 none, 1 active.
 */
public class StackCall {
    public int callId;
    public int accId;
    public boolean incoming;
    public int state;
    public int mediaStatus;
    public int confPort = -1;
    public String remoteContact = "";
    public int lastStatusCode;
    public String lastStatusComment = "";
    public int lastReasonCode;
    public long connectStart;
    /** Whether the far end talks: what the conference bridge reads as the call's signal level. */
    public boolean remoteTalking;
    SWIGTYPE_p_pjsip_rx_data rdata;

    StackCall copy() {
        StackCall c = new StackCall();
        c.callId = callId;
        c.accId = accId;
        c.incoming = incoming;
        c.state = state;
        c.mediaStatus = mediaStatus;
        c.confPort = confPort;
        c.remoteContact = remoteContact;
        c.lastStatusCode = lastStatusCode;
        c.lastStatusComment = lastStatusComment;
        c.lastReasonCode = lastReasonCode;
        c.connectStart = connectStart;
        c.remoteTalking = remoteTalking;
        c.rdata = rdata;
        return c;
    }
}
