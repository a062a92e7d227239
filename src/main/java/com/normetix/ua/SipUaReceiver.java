/*
 * Handles pjsua stack callbacks for calls, registration, paging, NAT detection, audio setup and
 * timers, and keeps a SparseArray of call sessions keyed by call id that updateSession refreshes
 * from the stack on each call event. Every callback that touches calls holds the reference-counted
 * inEventLock through lockCpu and unlockCpu, while ongoingCallLock stays held from an incoming or
 * not-yet-ended call until a call reaches its ended state. Incoming calls are answered at once
 * with OK or BUSY_HERE, and on_call_media_state later wires the conference ports, plays a start
 * tone and may start recording. A daemon timer started by initService runs a CheckSessionTask
 * built on this receiver, and checkSessions hangs up calls after long silence or past
 * SWApplication.maxSpeakTime. initService must run before call callbacks arrive, because they use
 * service, the wake locks and eventHandler without null checks.
 */
package com.normetix.ua;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.normetix.api.SipCallSession;
import com.normetix.service.SipServiceException;
import com.normetix.service.impl.SipCallSessionImpl;
import com.normetix.utils.AppLog;
import com.normetix.utils.PjTimers;
import com.normetix.utils.ThreadHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.ib.autalk.R;
import net.ib.autalk.SWApplication;
import net.ib.autalk.model2.ActionEvent;
import net.ib.autalk.model2.ActionEventType;
import net.ib.autalk.model2.ActionType;
import net.ib.autalk.model2.TalkingEvent;
import net.ib.autalk.model2.TalkingEventType;
import net.ib.autalk.provider.contract.ChannelContract;
import net.ib.autalk.sound.CallPlayer;
import net.ib.autalk.sound.SoundPlayer;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.PrefUtils;
import net.ib.autalk.utils.SipCallRegistry;
import net.ib.autalk.utils.TagParser;

import org.pjsip.pjsua.Callback;
import org.pjsip.pjsua.SWIGTYPE_p_int;
import org.pjsip.pjsua.SWIGTYPE_p_pjsip_rx_data;
import org.pjsip.pjsua.SWIGTYPE_p_pjsip_transaction;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pj_stun_nat_detect_result;
import org.pjsip.pjsua.pjsip_event;
import org.pjsip.pjsua.pjsip_redirect_op;
import org.pjsip.pjsua.pjsip_status_code;
import org.pjsip.pjsua.pjsua;

/**
 * Implementation of pjsua Callback.
 */
public class SipUaReceiver extends Callback {
    /**
     * Set only by initService; most callbacks dereference it directly, so they need initService to
     * have run first.
     */
    CallService service;
    /**
     * Returned to the stack by on_set_micro_source; resetState puts it back to 0, and no other
     * assignment appears in this class.
     */
    private int micSource;
    /**
     * While true, incoming calls are answered with BUSY_HERE instead of OK, busyCallCount grows,
     * and playWaveFile plays nothing.
     */
    public boolean isCalling = false;
    /**
     * Counts incoming calls answered busy because isCalling was true; this class only ever
     * increments it.
     */
    public int busyCallCount = 0;

    /**
     * Session chosen by applyCallInfo as the one being presented; on_call_media_state only
     * connects incoming audio for the call whose id matches this field, and checkSessions clears
     * it when that call is hung up.
     */
    public SipCallSession currentSession;
    /**
     * Holds the session that applyCallInfo displaced from currentSession when a new one took its
     * place.
     */
    public SipCallSession secondarySession;

    /**
     * Created by playUnreadCall and torn down by stopCallPlayer; a playing player blocks the
     * incoming-call media connection in on_call_media_state.
     */
    private CallPlayer callPlayer;

    /**
     * Every access in the shown methods except checkSessions synchronizes on this array itself;
     * entries are written by updateSession and updateSessionFlags.
     */
    SparseArray<SipCallSessionImpl> sessions = new SparseArray<SipCallSessionImpl>();

    /**
     * Runs on workerThread's looper, so messages from the call callbacks are processed off the
     * pjsua callback thread.
     */
    private CallEventHandler eventHandler;
    private HandlerThread workerThread;
    /**
     * Reference counted, so each acquire in lockCpu needs its own release before the CPU may
     * sleep.
     */
    private PowerManager.WakeLock inEventLock;
    /**
     * Not reference counted, so repeated acquire calls are absorbed and a single release drops it.
     */
    private PowerManager.WakeLock ongoingCallLock;

    /**
     * Tracks the acquires minus releases of inEventLock and is only read for logging in unlockCpu.
     */
    private int lockCount = 0;

    /**
     * Gate for the automatic recording started in on_call_media_state; resetState sets it back to
     * true.
     */
    private boolean recordingEnabled = true;

    private Timer checkTimer = null;
    /**
     * Replaced by a fresh task in startCheckSession, because a TimerTask cannot be scheduled
     * twice.
     */
    TimerTask checkTask = new CheckSessionTask(this);

    /**
     * Reset state.
     */
    public void resetState(Context ctxt) {
        // The context argument is not read; only the recording flag and microphone source are
        // reset.
        recordingEnabled = true;
        micSource = 0;
    }

    /**
     * Gets or creates the session for call_id, then refreshes it from the stack; the monitor is
     * released while the stack is queried so other readers of sessions are not blocked during that
     * call.
     */
    private SipCallSessionImpl updateSession(Integer call_id, pjsip_event e) {
        AppLog.debug("SIP UA Receiver", "Updating call infos from the stack");
        SipCallSessionImpl session = null;
        synchronized (sessions) {

            session = sessions.get(call_id);
            if (session == null) {
                session = new SipCallSessionImpl();
                session.setCallId(call_id);
            }
        }

        // e is null for incoming-call and media-state updates and carries the stack event for
        // on_call_state.
        CallInfoUpdater.updateFromStack(session, e, service.sipService);
        session.setIsRecording(service.isRecording(call_id));
        session.setCanRecord(service.canRecord(call_id));

        // Stores the session back so a newly created one becomes visible to getSession; re-putting
        // an existing one just replaces it with itself.
        synchronized (sessions) {
            sessions.put(call_id, session);
        }
        return session;
    }

    /**
     * Initialization
     * @param s - service.
     */
    public void initService(CallService s) {
        AppLog.error("SIP UA Receiver", "initService");
        this.service = s;
        // Each resource is created only if absent, so calling initService again reuses the thread,
        // handler and locks, but startCheckSession below always restarts the timer.
        if (workerThread == null) {
            workerThread = new HandlerThread("UAStateAsyncWorker");
            workerThread.start();
        }
        if (eventHandler == null) {
            eventHandler = new CallEventHandler(workerThread.getLooper(), this);
        }
        if (inEventLock == null) {
            // Both wake locks are PARTIAL, keeping the CPU running while the screen may turn off.
            PowerManager pm = (PowerManager) service.sipService
                    .getSystemService(Context.POWER_SERVICE);
            inEventLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "com.normetix.inEventLock");
            inEventLock.setReferenceCounted(true);
        }
        if (ongoingCallLock == null) {
            PowerManager pm = (PowerManager) service.sipService
                    .getSystemService(Context.POWER_SERVICE);
            ongoingCallLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "com.normetix.ongoingCallLock");
            ongoingCallLock.setReferenceCounted(false);
        }
        // Starts the periodic session check: first run after 5 seconds, then every second.
        startCheckSession();
    }

    /**
     * Destruction.
     */
    public void stopService() {
        AppLog.error("SIP UA Receiver", "stopService");
        // The timer is cancelled first so no session check runs against the stopped worker thread.
        if(checkTimer != null){
            checkTimer.cancel();
            checkTimer= null;
        }
        ThreadHelper.stopHandlerThread(workerThread, true);
        workerThread = null;
        eventHandler = null;
        if (inEventLock != null) {
            // Because inEventLock is reference counted, release is repeated until every
            // outstanding acquire is drained and isHeld turns false.
            while (inEventLock.isHeld()) {
                inEventLock.release();
            }
        }
        if (ongoingCallLock != null) {
            if (ongoingCallLock.isHeld()) {
                ongoingCallLock.release();
            }
        }
    }

    /**
     * Posts a talking event if anybody subscribed to it.
     * @return true if the event was posted
     */
    public static boolean sendEventCallState(Object data, TalkingEventType action) {
        boolean sent;
        // Posts through the default EventBus only when some subscriber exists for TalkingEvent;
        // returning false lets the caller fall back to another path.
        if (de.greenrobot.event.EventBus.getDefault().hasSubscriberForEvent(TalkingEvent.class)) {
            de.greenrobot.event.EventBus.getDefault().post(new TalkingEvent(action, data));
            AppLog.error("SIP UA Receiver", " [sendEventCallState] eventAction = " + action);
            sent = true;
        } else {
            sent = false;
        }
        return sent;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.pjsip.pjsua.Callback#on_reg_state(int)
     */
    @Override
    public void on_reg_state(int accId) {
        AppLog.error("SIP UA Receiver", "on_reg_state accountId = " + accId);
        // The lock is held only while the RegStateRunnable is handed to the executor, not while it
        // runs.
        lockCpu();
        service.sipService.getExecutor().execute(new RegStateRunnable(this, accId));
        unlockCpu();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.pjsip.pjsua.Callback#on_incoming_call(int, int,
     * org.pjsip.pjsua.SWIGTYPE_p_pjsip_rx_data)
     */
    @Override
    public void on_incoming_call(int accId, int callId, SWIGTYPE_p_pjsip_rx_data rdata) {
        lockCpu();
        try {
            // No stack event exists yet for a new call, so the session is filled from the stack
            // with a null event.
            SipCallSessionImpl call = updateSession(callId, null);
            AppLog.debug("SIP UA Receiver", "Incoming call << for account " + accId + " isCalling = " + isCalling);
            // Acquired on every incoming call, busy or not; on_call_state releases it when a call
            // reaches its ended state.
            if (!ongoingCallLock.isHeld()) {
                ongoingCallLock.acquire();
            }
            // Passing rdata lets applyCallInfo read the Call-Info header of the INVITE and pick
            // currentSession.
            applyCallInfo(call, rdata);

            call.setIncoming(true);
            // SIP 200 OK accepts the call, while SIP 486 Busy Here is sent when a call is already
            // in progress (isCalling).
            int state = pjsip_status_code.PJSIP_SC_OK.swigValue();
            if (isCalling) {
                state = pjsip_status_code.PJSIP_SC_BUSY_HERE.swigValue();
            }
            service.answerCall(callId, state);

            // The talk-lock event is posted only for accepted calls, with the session as its
            // payload.
            if(state == pjsip_status_code.PJSIP_SC_OK.swigValue()){
                AppUtils.postEvent(new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_TALK_LOCK, call), false);
            }

            if (isCalling) {
                busyCallCount++;
            }

            AppLog.debug("SIP UA Receiver", "Incoming call >>");

        } catch (SipServiceException e) {
            currentSession = null;
        } finally {
            unlockCpu();
        }
    }

    /**
     * Removes the call from the registry of calls.
     */
    final void removeHangupCall(SipCallSession call) {
        AppLog.error("SIP UA Receiver", "removeHangupCall callInfo = " + call);
        SipCallRegistry.removeCall(call);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.pjsip.pjsua.Callback#on_call_state(int,
     * org.pjsip.pjsua.pjsip_event)
     */
    @Override
    public void on_call_state(int callId, pjsip_event e) {
        lockCpu();
        AppLog.debug("SIP UA Receiver", "Call state <<");

        try {
            // The stack event e is passed so the session state reflects this transition.
            SipCallSessionImpl call = updateSession(callId, e);
            AppLog.debug("SIP UA Receiver", "on_call_state callId = " + callId + " callState = " + call.getCallState());
            // Ended calls stop and reset audio only when no other incoming, active and available
            // call remains, so a second call keeps its audio.
            if (call.isAfterEnded()) {

                if (service.mediaManager != null && getOngoingCall() == null) {
                    service.mediaManager.stopAudio();
                    service.mediaManager.resetAudio();
                }
                if (ongoingCallLock != null) {
                    if (ongoingCallLock.isHeld()) {
                        ongoingCallLock.release();
                    }
                }
                // The service is told about the disconnect before recording is stopped and the
                // conference ports are unwired.
                service.onCallDisconnected(callId);

                // Stop recording
                service.stopRecording(callId);
                // Disconnects in the same direction on_call_media_state connected: incoming calls
                // fed slot 0 (pjsua's sound device) from cmid, outgoing calls fed cmid from slot
                // 0; -1 means no port was assigned.
                int cmid = call.getConfPort();
                if (cmid != -1) {
                    if (call.isIncoming()) {
                        pjsua.conf_disconnect(cmid, 0);
                    } else {
                        pjsua.conf_disconnect(0, cmid);
                    }
                }
            } else {
                // Any state other than ended keeps the non-counted lock held, so re-acquiring is
                // skipped when already held.
                if (ongoingCallLock != null) {
                    if (!ongoingCallLock.isHeld()) {
                        ongoingCallLock.acquire();
                    }
                }
            }
            // The updated session goes to CallEventHandler as message 2 for processing on the
            // worker thread.
            Message msg = eventHandler.obtainMessage(2, call);
            eventHandler.sendMessage(msg);
            AppLog.debug("SIP UA Receiver", "Call state >>");

        } catch (SipServiceException exception) {
            return;
        } finally {
            unlockCpu();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.pjsip.pjsua.Callback#on_call_tsx_state(int,
     * org.pjsip.pjsua.SWIGTYPE_p_pjsip_transaction,
     * org.pjsip.pjsua.pjsip_event)
     */
    @Override
    public void on_call_tsx_state(int call_id, SWIGTYPE_p_pjsip_transaction tsx, pjsip_event e) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.pjsip.pjsua.Callback#on_call_media_state(int)
     */
    @Override
    public void on_call_media_state(int call_id) {
        AppLog.error("SIP UA Receiver", "on_call_media_state mediaStatus = " + call_id);
        // Runs before the CPU lock and session update, passing the media-state event to pjsua's
        // own handler first.
        pjsua.css_on_call_media_state(call_id);

        lockCpu();
        try {
            SipCallSession callInfo = updateSession(call_id, null);
            int cmid = callInfo.getConfPort();
            int mediaStatus = callInfo.getMediaStatus();
            int callState = callInfo.getCallState();

            AppLog.error("SIP UA Receiver", "on_call_media_state mediaStatus = " + mediaStatus);
            AppLog.error("SIP UA Receiver", "on_call_media_state callState = " + callState);
            AppLog.error("SIP UA Receiver", "on_call_media_state isOngoing = " + callInfo.isOngoing());

            // media active
            if (mediaStatus == 1) {

                // An incoming call is heard only if it is the current session and active; while
                // callPlayer is playing, its media is left unconnected and mediaConnected stays
                // false.
                if (callInfo.isIncoming()) {

                    if (currentSession != null) {
                        AppLog.error("SIP UA Receiver", "on_call_media_state - currentCallInfo.getCallId = " + currentSession.getCallId());
                    }
                    AppLog.error("SIP UA Receiver", "on_call_media_state - callInfo.getCallId = " + callInfo.getCallId());

                    if (currentSession != null && currentSession.getCallId() == callInfo.getCallId()) {
                        if(currentSession.isActive()) {
                            if (callPlayer != null && callPlayer.isPlaying()) {
                                AppLog.error("SIP UA Receiver", "on_call_media_state - isPlaying ------------------------------------ inbound_start");
                            } else {
                                if (service.mediaManager != null) {
                                    service.mediaManager.startAudio();
                                }
                                // Any playback from callPlayer is stopped and released before the
                                // start tone, so the two never overlap.
                                stopCallPlayer();
                                playWaveFile("inbound_start.wav", call_id, 1);
                                notifyIncomingCall(callInfo);
                                callInfo.mediaConnected = true;
                                // Connects the call's conference port to slot 0 so the remote
                                // party is heard on the device.
                                pjsua.conf_connect(cmid, 0);
                                AppLog.error("SIP UA Receiver", "on_call_media_state - conf_connect ------------------------------------ inbound_start");
                            }
                        }
                    }

                } else {
                    // hangupMatchingCalls returns false, so the early exit depends on isOngoing
                    // alone, but it still hangs up registered calls with the same callInfoId; this
                    // path releases the CPU lock itself and skips message 3.
                    if (hangupMatchingCalls(callInfo) || callInfo.isOngoing()) {
                        unlockCpu();
                        return;
                    }
                    if (service.mediaManager != null) {
                        service.mediaManager.startAudio();
                    }
                    callInfo.mediaConnected = true;
                    stopCallPlayer();
                    playWaveFile("outbound_start.wav", call_id, 1);
                    // Connects slot 0 to the call's port so the local microphone is sent to the
                    // remote party.
                    pjsua.conf_connect(0, cmid);
                    AppLog.error("SIP UA Receiver", "on_call_media_state - conf_connect ------------------------------------ outbound_start");
                    AppUtils.postEvent(new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_START_CALL, null), false);
                }

                // Recording starts once per call, in mode 1 for incoming and 2 for outgoing; a
                // failure fetching the record file leaves recordFile unset and only prints the
                // trace.
                if (recordingEnabled && service.canRecord(call_id) && !service.isRecording(call_id)) {
                    service.startRecording(call_id, callInfo.isIncoming() ? 1 : 2);
                    try {
                        callInfo.recordFile = service.getRecordFile(callInfo.getCallId());
                    } catch (SipServiceException e) {
                        e.printStackTrace();
                    }
                    AppLog.error("SIP UA Receiver", "on_call_media_state - startRecording");
                }

            }
            // Every media-state change that reaches here, active or not, is forwarded to the
            // worker thread as message 3.
            Message msg = eventHandler.obtainMessage(3, callInfo);
            eventHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        unlockCpu();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.pjsip.pjsua.Callback#on_call_transfer_status(int, int,
     * org.pjsip.pjsua.pj_str_t, int,
     * org.pjsip.pjsua.SWIGTYPE_p_int)
     */
    @Override
    public void on_call_transfer_status(int call_id, int status_code,
            pj_str_t status_text, int final_, SWIGTYPE_p_int p_cont) {
        lockCpu();

        AppLog.error("SIP UA Receiver", "on_call_transfer_status callId = " + call_id + " st_code = " + status_code + " st_text = " + status_text.toString());
        // Integer division keeps the status class: 202 / 100 gives 2, so any 2xx report ends the
        // original call, while 180 or 603 leave it up.
        if (status_code / 100 == 2) {
            // Hangup if succeed
            AppLog.error("SIP UA Receiver", "on_call_transfer_status call call_hangup ======================");
            pjsua.call_hangup(call_id, 0, null, null);
        }
        unlockCpu();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.pjsip.pjsua.Callback#on_pager(int, org.pjsip.pjsua.pj_str_t,
     * org.pjsip.pjsua.pj_str_t, org.pjsip.pjsua.pj_str_t,
     * org.pjsip.pjsua.pj_str_t, org.pjsip.pjsua.pj_str_t)
     */
    @Override
    public void on_pager(int call_id, pj_str_t from, pj_str_t to,
            pj_str_t contact, pj_str_t mime_type, pj_str_t body) {

        lockCpu();

        // Only the sender and body are read; to, contact and mime type are ignored.
        String fromStr = CallService.pjStrToString(from);
        String bodyStr = CallService.pjStrToString(body);

        AppLog.error("SIP UA Receiver", "on_pager fromStr = " + fromStr);
        AppLog.error("SIP UA Receiver", "on_pager bodyStr = " + bodyStr);

        // Messages whose sender contains sip:SYSTEM are handed to onSystemMessage; all others are
        // only logged.
        if (!TextUtils.isEmpty(fromStr) && fromStr.contains("sip:SYSTEM")) {
            service.sipService.onSystemMessage(bodyStr);
        }

        unlockCpu();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.pjsip.pjsua.Callback#on_nat_detect(org.pjsip.pjsua.
     * pj_stun_nat_detect_result)
     */
    @Override
    public void on_nat_detect(pj_stun_nat_detect_result res) {
        AppLog.debug("SIP UA Receiver", "11111111111111NAT TYPE DETECTED !!!" + res.getNat_type_name());

        // Guarded because detection may finish before initService has set the service.
        if (service != null) {
            service.setDetectedNatType(res.getNat_type_name(), res.getStatus());
        }
    }

    void playWaveFile(String filename, int call_id, int mediaStatus) {
        // Nothing plays while a call is in progress, whatever the file name.
        if (isCalling) {
            AppLog.error("SIP UA Receiver", "playWaveFile  isCalling = " + isCalling);
            return;
        }

        // Each known file name maps to one SoundPlayer method; any other name plays nothing.
        if (filename.equals("invitefail.wav")) {
            SoundPlayer.getInstance().playInviteFail(getContext());
        } else if (filename.equals("inbound_finish.wav")) {
            SoundPlayer.getInstance().playInboundFinish(getContext());
        } else if (filename.equals("inbound_start.wav")) {
            SoundPlayer.getInstance().playInboundStart(getContext());
        } else if (filename.equals("outbound_finish.wav")) {
            SoundPlayer.getInstance().playOutboundFinish(getContext());
        } else if (filename.equals("outbound_start.wav")) {
            SoundPlayer.getInstance().playOutboundStart(getContext());
        }
    }

    /**
     * Hangs up the registered calls that share the call info id of the given call.
     *
     * @return always false
     */
    private boolean hangupMatchingCalls(SipCallSession call) {
        AppLog.error("SIP UA Receiver", "hangupCall2 =========>> " + call);

        // Iterates under the registry list's own monitor; every session whose callInfoId equals
        // that of the given call, including the call itself if registered, is hung up on its own
        // thread.
        List<SipCallSession> calls = SipCallRegistry.getSessions();
        synchronized (calls) {
            for (SipCallSession session : calls) {
                if (session.callInfoId.equals(call.callInfoId)) {
                    // remove prev call
                    hangupInBackground(session.getCallId());
                }
            }
        }

        return false;
    }

    /**
     * Hangs the call up in the background when the user already released the talk button for it,
     * that is when SipCallRegistry holds a session with the same userId.
     *
     * @return true if the call is being hung up
     */
    final boolean shouldHangupCall(SipCallSession call) {
        // A match on userId hangs up the given call, not the registry entry; a null userId never
        // matches.
        List<SipCallSession> calls = SipCallRegistry.getSessions();
        synchronized (calls) {
            for (SipCallSession session : calls) {
                if (call.userId != null && call.userId.equals(session.userId)) {
                    AppLog.error("SIP UA Receiver", "shouldHangupCall released callInfo = " + call);
                    hangupInBackground(call.getCallId());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * get the active call
     * @return NULL if none
     */
    public SipCallSession getActiveCall() {
        // SparseArray keeps keys in ascending order, so this returns the active session with the
        // lowest call id; the nested lock in getSession re-enters the same monitor.
        synchronized (sessions) {
            int count = sessions.size();
            for(int i = 0 ; i< count; i++) {
                SipCallSession s = getSession(sessions.keyAt(i));
                if(s != null && s.isActive()) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * get the ongoing call
     * @return NULL if none
     */
    public SipCallSession getOngoingCall() {

        SipCallSession session = null;
        synchronized (sessions) {
            int count = sessions.size();
            for(int i = 0; i < count; i++) {
                session = getSession(sessions.keyAt(i));
                // Only an incoming call that is both active and available counts as ongoing;
                // outgoing calls never match.
                if(session != null && session.isActive() && session.isAvailable() && session.isIncoming()) {
                    return session;
                }
            }
        }

        return null;
    }

    public Context getContext() {
        return service.sipService.getApplicationContext();
    }

    public SipCallSessionImpl getSession(Integer callId) {
        synchronized (sessions) {
            // Returns null for an unknown call id rather than throwing.
            return sessions.get(callId, null);
        }
    }

    public SipCallSessionImpl[] getSessions() {
        if (sessions != null) {
            
            // Copies the non-null sessions into an array so callers can iterate without holding
            // the sessions lock.
            List<SipCallSessionImpl> activeCalls = new ArrayList<SipCallSessionImpl>();
            int count = 0;
            synchronized (sessions) {
                while (count < sessions.size()) {
                    SipCallSessionImpl c = getSession(sessions.keyAt(count));
                    if (c != null) {
                        activeCalls.add(c);
                    }
                    count++;
                }
            }
            return activeCalls.toArray(new SipCallSessionImpl[activeCalls.size()]);
        }
        return new SipCallSessionImpl[0];
    }

    public void updateSessionFlags(int callId, boolean canRecord, boolean isRecording) {
        // The call id must already be in sessions; getSession returns null for an unknown id and
        // the setters below would fail.
        SipCallSessionImpl sessionImpl = getSession(callId);
        sessionImpl.setCanRecord(canRecord);
        sessionImpl.setIsRecording(isRecording);
        synchronized (sessions) {
            sessions.put(callId, sessionImpl);
        }
        broadcastCallChanged(sessionImpl);
    }

    private void broadcastCallChanged(SipCallSession c) {
        // A plain SipCallSession copy is put in the intent, and the broadcast only reaches
        // receivers holding USE_SIP.
        SipCallSession noMediaSession = new SipCallSession(c);
        Intent changeCall = new Intent("com.normetix.service.CALL_CHANGED");
        changeCall.putExtra("call_info", noMediaSession);
        service.sipService.sendBroadcast(changeCall, "android.permission.USE_SIP");
    }

    /*
     * Acquires the wake lock held while a stack event is handled.
     */
    final void lockCpu() {
        // Does nothing before initService creates the lock; otherwise each call adds one reference
        // that unlockCpu must remove.
        if (inEventLock != null) {
            AppLog.debug("SIP UA Receiver", "< LOCK CPU");
            inEventLock.acquire();
            lockCount++;
        }
    }

    final void unlockCpu() {
        if (inEventLock != null) {
            // The isHeld check keeps an unbalanced unlock from releasing an under-locked counted
            // lock; each call drops one reference.
            if (inEventLock.isHeld()) {
                inEventLock.release();
                lockCount--;
                AppLog.debug("SIP UA Receiver", "> UNLOCK CPU " + lockCount);
            }
        }
    }

    final void checkSessions() {
            // Compares the stack's live call count with the sessions known here to decide whether
            // unread recordings may be played.
            long connectionCount = pjsua.call_get_count();
            AppLog.error("SIP UA Receiver",
                    "-------checkSessions =========> call_count = " + connectionCount + " callsList.size() = " + sessions.size());

            // check if any call not terminated
            boolean isSessionEnded = false;

            boolean useCallPlayer = false;
            // The stack still reports calls but no session is tracked: if there is no player, or
            // it has an empty queue and is idle, both session fields are cleared and
            // PlayUnreadRunnable runs on the executor.
            if (connectionCount > 0 && sessions.size() == 0) {
                AppLog.error("SIP UA Receiver", "-------mCallPlayer = " + callPlayer);
                if (callPlayer == null) {
                    useCallPlayer = true;
                } else if (callPlayer != null && callPlayer.getQueueSize() == 0) {
                    if(!callPlayer.isPlaying()) {
                        useCallPlayer = true;
                    }
                }
                if (useCallPlayer) {
                    currentSession = null;
                    secondarySession = null;
                    service.sipService.getExecutor().execute(new PlayUnreadRunnable(this));
                }
            }

            long now = System.currentTimeMillis();
            for (int i = 0; i < sessions.size(); i++) {
                int key = sessions.keyAt(i);
                SipCallSessionImpl callSession = getSession(key);
                boolean silenceEnded = false;
                // startTime is set in applyCallInfo; a session still at 0 gets a duration equal to
                // the current epoch time in milliseconds.
                long duration = now - callSession.startTime;
                int cmid = callSession.getConfPort();
                int mediaStatus = callSession.getMediaStatus();
                AppLog.error("SIP UA Receiver",
                        "checkSessions =========> callSession.time = " + duration + " callInfo = " + callSession);

                // check signal level
                if (cmid != -1) {
                    // The signal level of the call's conference port drives the silence timeout
                    // below.
                    long signal_level = service.getSignalLevel(cmid);
                    AppLog.error("SIP UA Receiver", "checkSessions =========> signalLevel = " + signal_level + " mediaStatus = " + mediaStatus);
                    // With media active, any signal refreshes lastSignalTime and the first silent
                    // tick seeds it; after that, silence longer than 5000 ms hangs up, e.g. last
                    // signal at 10000 and now 15001 gives 5001, which ends the call.
                    if (mediaStatus == 1) {
                        if (signal_level > 0) {
                            callSession.lastSignalTime = now;
                        } else {
                            if (callSession.lastSignalTime == 0) {
                                callSession.lastSignalTime = now;
                            } else {
                                // stop call
                                if (now - callSession.lastSignalTime > 5000) {
                                    // silenceEnded keeps the maximum-time check below from hanging
                                    // up the same call a second time in this pass.
                                    isSessionEnded = silenceEnded = true;
                                    hangupInBackground(key);
                                    if (currentSession != null) {
                                        if (currentSession.getCallId() == key) {
                                            currentSession = null;
                                        }
                                    }
                                    // Listeners get TALK_REMOVE with the callInfoId so they can
                                    // drop the talk from their state.
                                    AppUtils.postEvent(new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_TALK_REMOVE, callSession.callInfoId), true);
                                    AppLog.error("SIP UA Receiver", "checkSessions =========> hangupByThread callId = " + key);
                                }
                            }
                            AppLog.error("SIP UA Receiver", "checkSessions =========> signal_level duration = " + duration);

                        }
                    }
                }

                // 최대 재생 시간 체크
                if (!silenceEnded) {
                    // Checked once per timer tick, so a call can run up to about one second past
                    // maxSpeakTime before this hangs it up.
                    if (duration >= SWApplication.maxSpeakTime) {
                        isSessionEnded = true;
                        if (currentSession != null) {
                            if (currentSession.getCallId() == key) {
                                currentSession = null;
                            }
                        }
                        hangupInBackground(key);
                        AppUtils.postEvent(new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_TALK_REMOVE, callSession.callInfoId), true);
                        AppLog.error("SIP UA Receiver", "checkSessions =========> hangupByThread MaxSpeakTime callInfo = " + callSession);
                    }
                }
            }

            // Unread calls are played only when this pass ended a call and both the session array
            // and the stack's count are empty.
            if (isSessionEnded && sessions.size() == 0 && connectionCount == 0) {
                playUnreadCall();
            }
    }

    private void hangupInBackground(int callID) {
        // Each hangup runs on its own new thread, so the timer thread or stack callback calling
        // this is not blocked.
        new Thread(new HangupRunnable(this, callID)).start();
    }

    final void playUnreadCall() {
        AppLog.error("SIP UA Receiver", "playUnreadCall");

        try {
            // A playing player just queues more recorded calls; otherwise any old player is
            // stopped and released and a new one is created, filled and started.
            if (callPlayer != null && callPlayer.isPlaying()) {
                callPlayer.enqueueRecordedCalls();
                return;
            } else {
                if (callPlayer != null) {
                    callPlayer.stop();
                    callPlayer.release();
                }

                callPlayer = new CallPlayer(this);
                callPlayer.enqueueRecordedCalls();
                callPlayer.playNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }

    private void stopCallPlayer() {
        if (callPlayer != null) {
            // Fully reset and released, then dropped, so the next playUnreadCall builds a new
            // player.
            callPlayer.stopAndReset();
            callPlayer.release();
            callPlayer = null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.pjsip.pjsua.Callback#on_setup_audio(int)
     */
    @Override
    public void on_setup_audio(int call_id) {
        if (service != null) {
            // Guarded because the stack may ask for audio before initService has run.
            service.setupAudio(call_id);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.pjsip.pjsua.Callback#on_teardown_audio()
     */
    @Override
    public void on_teardown_audio() {
        if (service != null) {
            service.teardownAudio();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.pjsip.pjsua.Callback#timer_schedule(int, int, int)
     */
    @Override
    public int timer_schedule(int entryPtr, int delayMsec, int timerID) {
        // Stack timers are delegated to PjTimers, passing the entry pointer, delay in milliseconds
        // and timer id.
        return PjTimers.schedule(entryPtr, delayMsec, timerID);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.pjsip.pjsua.Callback#timer_cancel(int, int)
     */
    @Override
    public int timer_cancel(int entryPtr, int timerID) {
        return PjTimers.cancel(entryPtr, timerID);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.pjsip.pjsua.Callback#on_validate_audio_clock_rate(int)
     */
    @Override
    public int on_validate_audio_clock_rate(int clockRate) {
        // Without a service, -1 is returned for every clock rate.
        return service != null ? service.validateAudioClockRate(clockRate) : -1;
    }

    @Override
    public int on_set_micro_source() {
        return micSource;
    }

    public void startCheckSession() {
        AppLog.error("SIP UA Receiver", "startCheckSession");

        // Cancelling first ensures checkTimer is null, so a new daemon Timer and task are always
        // created; a cancelled Timer cannot be reused.
        stopCheckSession();
        if (checkTimer == null) {
            AppLog.error("SIP UA Receiver", "-------------------------------------------------------------startCheckSession----------------------------");
            checkTimer = new Timer(true);
            checkTask = new CheckSessionTask(this);
            // Fixed-delay schedule: first run after 5000 ms, then 1000 ms after each previous run.
            checkTimer.schedule(checkTask, 5000L, 1000L);
        }
    }

    public void stopCheckSession() {
        AppLog.error("SIP UA Receiver", "-------------------------------------------------------------stopCheckSession");
        // Sets the field to null so startCheckSession's null test creates a fresh timer.
        if(checkTimer != null){
            checkTimer.cancel();
            checkTimer= null;
        }
    }

    @Override
    public pjsip_redirect_op on_call_redirected(int call_id, pj_str_t target) {
        AppLog.warn("SIP UA Receiver", "111111111111Ask for redirection, not yet implemented, for now allow all " + CallService.pjStrToString(target));
        // Every redirect target is answered with PJSIP_REDIRECT_REJECT.
        return pjsip_redirect_op.PJSIP_REDIRECT_REJECT;
    }

    /**
     * Notify call is for new alert
     */
    private void notifyIncomingCall(SipCallSession callSession) {
        AppLog.error("SIP UA Receiver", "onCallStateChange [setCallEvent] = " + callSession);

        try {
            Context ctx = service.sipService.getApplicationContext();
            Bundle data = new Bundle();
            String userId = callSession.userId;
            String callInfoId = callSession.callInfoId;
            String callThumbUrl = callSession.thumbUrl;
            String callName = callSession.name;

            AppLog.error("SIP UA Receiver", " [notifyIncomingCall] setCallEvent getName = " + callName + " fromId = " + userId + " callInfoId = " + callInfoId);

            String desc = "";
            // count defaults to 1, used for direct talks and when the channel lookup finds
            // nothing.
            long count = 1;
            String msg = "";

            // When callInfoId equals userId the call is a direct talk with the caller; otherwise
            // the channel row whose cid is callInfoId supplies the name and member count.
            if (callInfoId.equals(userId)) {
                desc = "Direct Talk";
                msg = String.format("[%s] %s", callName, ctx.getString(R.string.talking_directly));
            } else  {
                try {
                    ContentResolver contentResolver = ctx.getContentResolver();
                    Cursor cursor = contentResolver.query(ChannelContract.CONTENT_URI, null, "cid=?", new String[]{callInfoId}, null);
                    // If no row matches, desc and msg stay empty strings and only the cursor is
                    // closed.
                    if(cursor != null) {
                        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                            desc = cursor.getString(cursor.getColumnIndex("name"));
                            count = cursor.getLong(cursor.getColumnIndex("members"));
                            msg = String.format("[%s] %s %s", desc, callName, ctx.getString(R.string.is_talking));
                        }
                        cursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            AppLog.error("SIP UA Receiver", " [notifyIncomingCall] desc = " + desc + " message = " + msg);

            data.putString("extra_sip_id", callInfoId);
            data.putString("extra_title", callName);
            data.putString("extra_desc", desc);
            data.putLong("extra_count", count);
            data.putString("extra_thumb_url", callThumbUrl);

            // With an ActionEvent subscriber present, the data goes there; otherwise a
            // notification is shown if pref_new_alert is 1, which is also its default.
            if (de.greenrobot.event.EventBus.getDefault().hasSubscriberForEvent(ActionEvent.class)) {
                AppUtils.postEvent(new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_TALK_INCOMING_CALL, data), true);
            } else {
                if (PrefUtils.getInt(ctx, "pref_new_alert", 1) == 1) {
                    data.putBoolean("extra_no_action", true);
                    data.putBoolean("extra_push_talk", true);
                    data.putBoolean("extra_is_calling", true);
                    AppUtils.showTalkNotification(getContext(), data, msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills in the caller and call infos of the session if not done yet.
     * 
     * @param session Call session
     * @param rx_data rx data of the incoming request, may be null
     */
    void applyCallInfo(SipCallSession session, SWIGTYPE_p_pjsip_rx_data rx_data) {
        // Runs only while userId is empty, so a session's caller info is filled once and later
        // calls leave it untouched.
        if (TextUtils.isEmpty(session.userId)) {
            try {
                // Ended sessions are dropped from both fields first so they cannot block the
                // choice of currentSession below.
                if (currentSession != null && currentSession.isAfterEnded()) {
                    currentSession = null;
                }
                if (secondarySession != null && secondarySession.isAfterEnded()) {
                    secondarySession = null;
                }

                // startTime is set only once; checkSessions measures speak time from it.
                if (session.startTime == 0) {
                    session.startTime = System.currentTimeMillis();
                }

                String rc = session.getRemoteContact();

                AppLog.error("SIP UA Receiver", "setCallInfoExtra getRemoteContact =  " + rc);

                // Field 0 of the quoted remote contact is the display name and field 1 the user
                // id, which also serves as callInfoId until Call-Info overrides it.
                String[] info = TagParser.parseQuotedFields(rc);

                session.name = info[0];
                session.userId = info[1];
                session.callInfoId = info[1];    // default

                AppLog.error("SIP UA Receiver", "setCallInfoExtra getName = " + info[0]);
                AppLog.error("SIP UA Receiver", "setCallInfoExtra getUserId = " + info[1]);

                // With request data, the Call-Info header sets callInfoId and thumbUrl, and the
                // session becomes current only when none is set.
                if (rx_data != null) {
                    pj_str_t hname = pjsua.pj_str_copy("Call-Info");
                    String callInfoUrl = CallService.pjStrToString(pjsua.get_rx_data_header(hname, rx_data));

                    AppLog.error("SIP UA Receiver", "setCallInfoExtra info = " + callInfoUrl);

                    String[] infoAndIcon = TagParser.parseInfoAndIcon(callInfoUrl);

                    AppLog.error("SIP UA Receiver", "setCallInfoExtra getCallInfoPurposeId = " + infoAndIcon[0]);
                    AppLog.error("SIP UA Receiver", "setCallInfoExtra getCallInfoThumbUrl = " + infoAndIcon[1]);

                    session.callInfoId = infoAndIcon[0];
                    session.thumbUrl = infoAndIcon[1];

                    if (currentSession == null) {
                        currentSession = session;
                        AppLog.error("SIP UA Receiver", "setCallInfoExtra in callInfoId = " + session.callInfoId);
                    }
                } else {
                    // Without request data, an active incoming current session on the same
                    // callInfoId is kept; otherwise it moves to secondarySession and this session
                    // takes its place.
                    if (currentSession != null && currentSession.isIncoming() && session.callInfoId.equals(currentSession.callInfoId) && currentSession.isActive()) {
                        AppLog.error("SIP UA Receiver", "setCallInfoExtra ipCallManager.add(callSession);");
                    } else {
                        secondarySession = currentSession;
                        currentSession = session;
                    }

                    if(currentSession == null) {
                        currentSession = session;
                    }

                    if (currentSession != null) {
                        AppLog.error("SIP UA Receiver", "setCallInfoExtra out getCallId = " + currentSession.getCallId());
                    }

                    if (secondarySession != null) {
                        AppLog.error("SIP UA Receiver", "setCallInfoExtra out getCallId = " + secondarySession.getCallId());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
