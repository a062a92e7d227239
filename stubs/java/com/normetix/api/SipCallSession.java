package com.normetix.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * Stand-in for the SIP engine's call session (the engine is not rebuilt here): one call as the
 * stack reports it, plus the app's own fields. Call states are pjsip's (0 NULL, 1 CALLING,
 * 2 INCOMING, 3 EARLY, 4 CONNECTING, 5 CONFIRMED, 6 DISCONNECTED); -1 means no call. Media
 * status 1 is active, 3 remote hold.
 */
public class SipCallSession implements Parcelable {
    public int callId = -1;
    public int callState = -1;
    public boolean incoming;
    public int mediaStatus;
    public int confPort = -1;
    public String remoteContact;
    public String userId;
    public String name;
    public String callInfoId;
    public String thumbUrl;
    public String recordPath;
    public String domain;
    /** Heard (or read): stored as the record's read_mark. */
    public boolean mediaConnected;
    public long startTime;
    /** The record table's row id. */
    public int recordId;
    public boolean confConnected;
    public File recordFile;
    public long lastSignalTime;
    public long connectStart;
    public int lastStatusCode;
    public String lastStatusComment = "";
    public int lastReasonCode;
    public boolean canRecord;
    public boolean isRecording;

    public SipCallSession() {
    }

    public SipCallSession(SipCallSession s) {
        callId = s.callId;
        callState = s.callState;
        incoming = s.incoming;
        mediaStatus = s.mediaStatus;
        confPort = s.confPort;
        remoteContact = s.remoteContact;
        userId = s.userId;
        name = s.name;
        callInfoId = s.callInfoId;
        thumbUrl = s.thumbUrl;
        recordPath = s.recordPath;
        domain = s.domain;
        mediaConnected = s.mediaConnected;
        startTime = s.startTime;
        recordId = s.recordId;
        confConnected = s.confConnected;
        recordFile = s.recordFile;
        lastSignalTime = s.lastSignalTime;
        connectStart = s.connectStart;
        lastStatusCode = s.lastStatusCode;
        lastStatusComment = s.lastStatusComment;
        lastReasonCode = s.lastReasonCode;
        canRecord = s.canRecord;
        isRecording = s.isRecording;
    }

    protected SipCallSession(Parcel in) {
        callId = in.readInt();
        callState = in.readInt();
        incoming = in.readInt() != 0;
        mediaStatus = in.readInt();
        confPort = in.readInt();
        remoteContact = in.readString();
        userId = in.readString();
        name = in.readString();
        callInfoId = in.readString();
        thumbUrl = in.readString();
        recordPath = in.readString();
        domain = in.readString();
        mediaConnected = in.readInt() != 0;
        startTime = in.readLong();
        recordId = in.readInt();
        confConnected = in.readInt() != 0;
        String file = in.readString();
        recordFile = file == null ? null : new File(file);
        lastSignalTime = in.readLong();
        connectStart = in.readLong();
        lastStatusCode = in.readInt();
        lastStatusComment = in.readString();
        lastReasonCode = in.readInt();
        canRecord = in.readInt() != 0;
        isRecording = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(callId);
        out.writeInt(callState);
        out.writeInt(incoming ? 1 : 0);
        out.writeInt(mediaStatus);
        out.writeInt(confPort);
        out.writeString(remoteContact);
        out.writeString(userId);
        out.writeString(name);
        out.writeString(callInfoId);
        out.writeString(thumbUrl);
        out.writeString(recordPath);
        out.writeString(domain);
        out.writeInt(mediaConnected ? 1 : 0);
        out.writeLong(startTime);
        out.writeInt(recordId);
        out.writeInt(confConnected ? 1 : 0);
        out.writeString(recordFile == null ? null : recordFile.getPath());
        out.writeLong(lastSignalTime);
        out.writeLong(connectStart);
        out.writeInt(lastStatusCode);
        out.writeString(lastStatusComment);
        out.writeInt(lastReasonCode);
        out.writeInt(canRecord ? 1 : 0);
        out.writeInt(isRecording ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
        @Override
        public SipCallSession createFromParcel(Parcel in) {
            return new SipCallSession(in);
        }

        @Override
        public SipCallSession[] newArray(int size) {
            return new SipCallSession[size];
        }
    };

    public int getCallId() {
        return callId;
    }

    public int getCallState() {
        return callState;
    }

    public int getMediaStatus() {
        return mediaStatus;
    }

    public int getConfPort() {
        return confPort;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public boolean isIncoming() {
        return incoming;
    }

    /** No call, or the call is over. */
    public boolean isAfterEnded() {
        return callState == -1 || callState == 0 || callState == 6;
    }

    public boolean isActive() {
        return !isAfterEnded();
    }

    public boolean isBeforeConfirmed() {
        return callState >= 1 && callState <= 4;
    }

    public boolean isOngoing() {
        return callState == 5;
    }

    public boolean isAvailable() {
        return mediaStatus == 1;
    }

    public long getConnectStart() {
        return connectStart;
    }

    public int getLastStatusCode() {
        return lastStatusCode;
    }

    public String getLastStatusComment() {
        return lastStatusComment;
    }

    public int getLastReasonCode() {
        return lastReasonCode;
    }

    @Override
    public String toString() {
        return "SipCallSession{callId=" + callId + ", state=" + callState + ", media=" + mediaStatus
                + ", incoming=" + incoming + ", confPort=" + confPort + ", remote=" + remoteContact
                + ", userId=" + userId + ", name=" + name + ", callInfoId=" + callInfoId
                + ", domain=" + domain + ", recordPath=" + recordPath + ", heard=" + mediaConnected
                + ", last=" + lastStatusCode + " " + lastStatusComment + "}";
    }
}
