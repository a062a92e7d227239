package com.normetix.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the SIP engine's service interface (AIDL), bound by the app; local only: the
 * service runs in the app's process.
 */
public interface ISipService extends IInterface {

    /** Returns the new account's id. */
    int addAccount(SipProfile profile) throws RemoteException;

    /** Null for an unknown account. */
    SipProfileState getSipProfileState(int accId) throws RemoteException;

    void setAccountRegistration(int accId, int renew) throws RemoteException;

    void makeCallWithOptions(String callee, int accId, Bundle options) throws RemoteException;

    void hangup(int callId, int code) throws RemoteException;

    /** true: the ongoing call; false: the current one. A copy, or null. */
    SipCallSession getCallSession(boolean ongoing) throws RemoteException;

    void clearCurrentCall(int accId, Bundle options) throws RemoteException;

    void adjustSpeakerLevel(int port, float level) throws RemoteException;

    MediaState getCurrentMediaState() throws RemoteException;

    SipCallSession[] getCalls() throws RemoteException;

    /** Logout: hangs up all calls, unregisters and stops. */
    void stop() throws RemoteException;

    abstract static class Stub extends Binder implements ISipService {
        private static final String DESCRIPTOR = "com.normetix.api.ISipService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISipService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISipService ? (ISipService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
