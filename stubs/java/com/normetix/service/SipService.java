package com.normetix.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.normetix.api.ISipService;
import com.normetix.api.MediaState;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipProfile;
import com.normetix.api.SipProfileState;
import com.normetix.service.impl.SipCallSessionImpl;
import com.normetix.ua.CallInfoUpdater;
import com.normetix.ua.CallService;
import com.normetix.ua.SipUaReceiver;
import com.normetix.ua.earlylock.EarlyLockModule;
import com.normetix.utils.AppLog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.pjsip.pjsua.Callback;
import org.pjsip.pjsua.SWIGTYPE_p_pjsip_rx_data;
import org.pjsip.pjsua.pjsip_event;
import org.pjsip.pjsua.pjsua;

/**
 * Stand-in for the SIP engine's Android service (the engine and its native stack are not rebuilt
 * here). It runs the fake stack ({@link pjsua}) under the app's own receiver (SipUaReceiver), holds
 * the accounts the app adds, places and ends calls, and broadcasts CALL_CHANGED / MEDIA_CHANGED
 * after each call and media callback. The static host controls play the SIP server's part: a
 * failure answer for the next outgoing call, an incoming talk from another user, whether that user
 * talks, that user's BYE and a text message from the server's SYSTEM user; and, for the phone, whether
 * it is in a phone call of its own.
 */
public class SipService extends Service {
    private static final String TAG = "SipService";
    public static final String ACTION_CALL_CHANGED = "com.normetix.service.CALL_CHANGED";
    public static final String ACTION_MEDIA_CHANGED = "com.normetix.service.MEDIA_CHANGED";
    public static final String EXTRA_CALL_INFO = "call_info";
    private static final String PERMISSION_USE_SIP = "android.permission.USE_SIP";
    private static final long STOP_WAIT_MS = 10000;

    private static volatile SipService running;
    private static volatile int nextCallFailure;

    private ExecutorService executor;
    private Handler mainHandler;
    private CallService callService;
    private volatile SipUaReceiver receiver;
    private EarlyLockModule earlyLock;
    private final Map<Integer, SipProfile> accounts = new TreeMap<Integer, SipProfile>();
    private final Map<Integer, SipProfileState> states = new HashMap<Integer, SipProfileState>();

    // ---- host controls: what the SIP server would send ----

    /** The next outgoing call is answered with this failure (603, 503, 408...); 0 for none. */
    public static void setNextCallFailure(int statusCode) {
        nextCallFailure = statusCode;
    }

    /**
     * An INVITE from user userId ("name") talking on channelId (for a direct talk, channelId is
     * userId), with its thumbnail URL (may be null), to the first registered account. Returns the
     * call id, or -1 if the service is not running or no account is registered.
     */
    public static int injectIncomingTalk(String name, String userId, String channelId, String thumbUrl) {
        SipService service = running;
        return service == null ? -1 : service.receiveTalk(name, userId, channelId, thumbUrl);
    }

    /** Whether the far end of the call talks (signal level above zero); true from the INVITE on. */
    public static boolean setRemoteTalking(int callId, boolean talking) {
        return pjsua.set_remote_talking(callId, talking) == 0;
    }

    /** Whether the phone is in a phone call of its own; talks that come in meanwhile are refused busy. */
    public static void setPhoneCall(boolean inCall) {
        SipService service = running;
        SipUaReceiver r = service == null ? null : service.receiver;
        if (r != null) {
            r.isCalling = inCall;
        }
    }

    /** The far end's BYE: the call ends with 200 "Normal call clearing". */
    public static boolean remoteBye(int callId) {
        return pjsua.remote_bye(callId) == 0;
    }

    /**
     * A text message from the server's SYSTEM user, as the server sends it (a SIP MESSAGE from
     * sip:SYSTEM@domain) to the first registered account. Returns false if none is registered.
     */
    public static boolean sendSystemMessage(String text) {
        SipService service = running;
        return service != null && service.receiveSystemMessage(text);
    }

    // ---- service ----

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "SipService executor");
                t.setDaemon(true);
                return t;
            }
        });
        pjsua.init();
        pjsua.set_monitor(new Broadcaster());
        callService = new CallService(this);
        startReceiver();
        earlyLock = new EarlyLockModule();
        earlyLock.setContext(this);
        earlyLock.initModule();
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        pjsua.destroy();
        SipUaReceiver r = receiver;
        receiver = null;
        if (r != null) {
            r.stopService();
        }
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public Executor getExecutor() {
        return executor;
    }

    public CallService getCallService() {
        return callService;
    }

    /** A message from the SIP server's SYSTEM user. */
    public void onSystemMessage(String message) {
        AppLog.debug(TAG, "system message: " + message);
        showMessage(message);
    }

    public void showMessage(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** The account's registration as the stack reports it (through CallService). */
    public void setRegistrationState(int accId, boolean active, int statusCode) {
        synchronized (accounts) {
            if (accounts.containsKey(accId)) {
                states.put(accId, new SipProfileState(accId, active, statusCode));
            }
        }
    }

    /** A receiver on the stack; a new one after stop(), as a stopped one cannot start again. */
    private synchronized void startReceiver() {
        if (receiver == null) {
            final SipUaReceiver r = new SipUaReceiver();
            r.initService(callService);
            receiver = r;
            pjsua.stack_post(new Runnable() {
                @Override
                public void run() {
                    pjsua.set_callback(r);
                }
            });
        }
    }

    private int addAccount(SipProfile profile) {
        SipProfile account = new SipProfile();
        account.username = profile.username;
        account.password = profile.password;
        account.domain = profile.domain;
        account.displayName = profile.displayName;
        int id = -1;
        synchronized (accounts) {
            for (SipProfile a : accounts.values()) {
                if (TextUtils.equals(a.username, account.username) && TextUtils.equals(a.domain, account.domain)) {
                    id = a.id;
                }
            }
            if (id == -1) {
                id = 0;
                while (accounts.containsKey(id)) {
                    id++;
                }
            }
            account.id = id;
            profile.id = id;
            accounts.put(id, account);
        }
        pjsua.acc_add(id);
        startReceiver();
        earlyLock.onAccountChanged(id, account);
        return id;
    }

    private SipProfileState getSipProfileState(int accId) {
        synchronized (accounts) {
            if (!accounts.containsKey(accId)) {
                return null;
            }
            SipProfileState state = states.get(accId);
            return state != null ? state : new SipProfileState(accId, false, 0);
        }
    }

    private void setAccountRegistration(int accId, int renew) {
        startReceiver();
        if (pjsua.acc_set_registration(accId, renew) != 0) {
            AppLog.warn(TAG, "no account " + accId + " to register");
        }
    }

    /**
     * Calls callee at "name" <sip:callee@domain>: name and domain from the SipCallSession in the
     * options if there is one, else the callee and the account's domain.
     */
    private void makeCall(String callee, int accId, Bundle options) {
        startReceiver();
        Object option = options == null ? null : options.get("SipCallSession");
        SipCallSession wanted = option instanceof SipCallSession ? (SipCallSession) option : null;
        SipProfile account;
        synchronized (accounts) {
            account = accounts.get(accId);
        }
        String to = callee == null ? "" : callee;
        String name = wanted != null && !TextUtils.isEmpty(wanted.name) ? wanted.name : to;
        String domain = wanted != null && !TextUtils.isEmpty(wanted.domain) ? wanted.domain
                : account != null && account.domain != null ? account.domain : "";
        String uri = to.contains("@") ? "sip:" + to : "sip:" + to + "@" + domain;
        int failure = nextCallFailure;
        nextCallFailure = 0;
        int callId = pjsua.call_make(accId, "\"" + name + "\" <" + uri + ">", failure);
        AppLog.debug(TAG, "call " + callId + " to " + uri + " on account " + accId);
    }

    private SipCallSession getCallSession(boolean ongoing) {
        SipUaReceiver r = receiver;
        if (r == null) {
            return null;
        }
        SipCallSession s = ongoing ? r.getOngoingCall() : r.currentSession;
        return s == null ? null : new SipCallSession(s);
    }

    private SipCallSession[] getCalls() {
        SipUaReceiver r = receiver;
        if (r == null) {
            return new SipCallSession[0];
        }
        SipCallSession[] sessions = r.getSessions();
        SipCallSession[] copies = new SipCallSession[sessions.length];
        for (int i = 0; i < sessions.length; i++) {
            copies[i] = new SipCallSession(sessions[i]);
        }
        return copies;
    }

    /** Logout: ends every call, unregisters, stops the receiver; waits (a while) until done. */
    private void stopAll() {
        final SipUaReceiver r;
        synchronized (this) {
            r = receiver;
            receiver = null;
        }
        final CountDownLatch done = new CountDownLatch(1);
        pjsua.hangup_all_and_unregister(new Runnable() {
            @Override
            public void run() {
                if (r != null) {
                    r.stopService();
                }
                if (receiver == null) {
                    pjsua.set_callback(null);
                }
                done.countDown();
            }
        });
        try {
            done.await(STOP_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The account that the server reaches first: the first registered one, or null. */
    private SipProfile firstRegisteredAccount() {
        synchronized (accounts) {
            for (SipProfile a : accounts.values()) {
                if (pjsua.acc_is_registered(a.id)) {
                    return a;
                }
            }
        }
        return null;
    }

    private int receiveTalk(String name, String userId, String channelId, String thumbUrl) {
        SipProfile account = firstRegisteredAccount();
        if (account == null) {
            AppLog.warn(TAG, "no registered account for an incoming talk");
            return -1;
        }
        String from = "\"" + name + "\" <sip:" + userId + "@" + account.domain + ">";
        String callInfo = "<" + channelId + ">;purpose=info";
        if (!TextUtils.isEmpty(thumbUrl)) {
            callInfo += ",<" + thumbUrl + ">;purpose=icon";
        }
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("From", from);
        headers.put("Call-Info", callInfo);
        return pjsua.incoming_call(account.id, from, headers);
    }

    private boolean receiveSystemMessage(String text) {
        SipProfile account = firstRegisteredAccount();
        if (account == null) {
            return false;
        }
        String from = "<sip:SYSTEM@" + account.domain + ">";
        String to = "<sip:" + account.username + "@" + account.domain + ">";
        return pjsua.pager(from, to, "text/plain", text) == 0;
    }

    private void broadcastCall(String action, int callId) {
        SipUaReceiver r = receiver;
        SipCallSession session = r == null ? null : r.getSession(callId);
        if (session == null) {
            SipCallSessionImpl fromStack = new SipCallSessionImpl();
            fromStack.setCallId(callId);
            CallInfoUpdater.updateFromStack(fromStack, null, this);
            session = fromStack;
        }
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_CALL_INFO, new SipCallSession(session));
        sendBroadcast(intent, PERMISSION_USE_SIP);
    }

    /** Gets each stack event after the receiver and tells the app's screens. */
    private class Broadcaster extends Callback {
        @Override
        public void on_incoming_call(int accId, int callId, SWIGTYPE_p_pjsip_rx_data rdata) {
            broadcastCall(ACTION_CALL_CHANGED, callId);
        }

        @Override
        public void on_call_state(int callId, pjsip_event e) {
            broadcastCall(ACTION_CALL_CHANGED, callId);
        }

        @Override
        public void on_call_media_state(int callId) {
            broadcastCall(ACTION_MEDIA_CHANGED, callId);
        }
    }

    private final ISipService.Stub binder = new ISipService.Stub() {
        @Override
        public int addAccount(SipProfile profile) {
            return SipService.this.addAccount(profile);
        }

        @Override
        public SipProfileState getSipProfileState(int accId) {
            return SipService.this.getSipProfileState(accId);
        }

        @Override
        public void setAccountRegistration(int accId, int renew) {
            SipService.this.setAccountRegistration(accId, renew);
        }

        @Override
        public void makeCallWithOptions(String callee, int accId, Bundle options) {
            makeCall(callee, accId, options);
        }

        @Override
        public void hangup(int callId, int code) {
            pjsua.call_hangup(callId, code, null, null);
        }

        @Override
        public SipCallSession getCallSession(boolean ongoing) {
            return SipService.this.getCallSession(ongoing);
        }

        @Override
        public void clearCurrentCall(int accId, Bundle options) {
            AppLog.debug(TAG, "clearCurrentCall " + accId);
        }

        @Override
        public void adjustSpeakerLevel(int port, float level) {
            // No sound device behind the fake stack: the level is only logged.
            AppLog.debug(TAG, "adjustSpeakerLevel " + port + " " + level);
        }

        @Override
        public MediaState getCurrentMediaState() {
            return callService.mediaManager.getMediaState();
        }

        @Override
        public SipCallSession[] getCalls() {
            return SipService.this.getCalls();
        }

        @Override
        public void stop() {
            stopAll();
        }
    };
}
