/*
 * Runs call-state and media-state notifications from the SIP stack on a looper thread and turns
 * them into app events, tones, history records and updates to the receiver's session slots. Each
 * message carries a call session in msg.obj: msg.what 2 sends it through the call-state switch,
 * and msg.what 3 sends it through the media-state branch. The receiver is held weakly, and its CPU
 * lock is held while a message is handled; each return statement and the end of the method release
 * it. Call-state handling shares currentSession, secondarySession and the sessions map with the
 * receiver, and the map is only changed while synchronized on it.
 */
package com.normetix.ua;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.normetix.api.SipCallSession;
import com.normetix.service.impl.SipCallSessionImpl;
import com.normetix.utils.AppLog;

import java.lang.ref.WeakReference;

import net.ib.autalk.R;
import net.ib.autalk.model2.ActionEvent;
import net.ib.autalk.model2.ActionEventType;
import net.ib.autalk.model2.ActionType;
import net.ib.autalk.model2.TalkingEventType;
import net.ib.autalk.provider.RecordStore;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.PrefUtils;

import org.pjsip.pjsua.pjsua;

// 모든 call event 는 여기로 모입니다.
// here gather around all call events
class CallEventHandler extends Handler {
    private static final String TAG = "SIP UA Receiver";

    /**
     * Held weakly so a queued message does not keep the receiver alive; once the receiver is
     * collected, handleMessage drops messages without touching the CPU lock.
     */
    WeakReference<SipUaReceiver> receiverRef;

    public CallEventHandler(Looper looper, SipUaReceiver receiver) {
        super(looper);
        AppLog.debug(TAG, "Create async worker !!!");
        receiverRef = new WeakReference<SipUaReceiver>(receiver);
    }

    @Override
    public void handleMessage(Message msg) {

        // Stays 0 unless the call-state branch fills it from the session; the tone, suppression
        // and map-removal steps in that branch use it as the ended call's id.
        int callId = 0;

        SipUaReceiver sipUaReceiver = receiverRef.get();
        // Returning here, before lockCpu, keeps the lock balanced, since nothing has been taken
        // that would need releasing.
        if (sipUaReceiver == null) {
            return;
        }
        // Paired with the unlockCpu at the end of the method and with the unlockCpu calls before
        // each early return below.
        sipUaReceiver.lockCpu();
        switch (msg.what) {
            // call state
            case 2: {

                final SipCallSessionImpl callInfo;

                // The cast assumes call-state messages carry a SipCallSessionImpl, while the media
                // branch only needs the SipCallSession interface.
                callInfo = (SipCallSessionImpl) msg.obj;
                final int state = callInfo.getCallState();
                callId = callInfo.getCallId();
                AppLog.error(TAG, "ON_CALL_STATE callState = " + state);
                switch (state) {
                    case 1:
                    case 2:
                    case 3:
                    	// 연결 시도 중
                        // try to connect
                    	if (!callInfo.isIncoming()) {
                            // Outgoing calls update the receiver's view of the call, while
                            // incoming ones only post a TALK_LOCK event.
                            sipUaReceiver.applyCallInfo(callInfo, null);
                            // When the receiver decides this call must be hung up, handling stops
                            // here, so no call-state event is sent for this notification; the CPU
                            // lock is released first because the final unlockCpu is skipped.
                            if (sipUaReceiver.shouldHangupCall(callInfo)) {
                               sipUaReceiver.unlockCpu();
                               return;
                            }
                        } else {
                            AppUtils.postEvent(
                                    new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_TALK_LOCK, callInfo),
                            false);
                        }
                        break;

                    case 4:
                    case 5:
                        // set the connect start time only once
                    	if (callInfo.getConnectStart() == 0) {
                            callInfo.setConnectStart(System.currentTimeMillis());
                        }
                        AppLog.error(TAG,"ON_CALL_STATE << getCallId = "+ callInfo.getCallId());
                        AppLog.error(TAG,"ON_CALL_STATE << getLastReasonCode = "+ callInfo.getLastReasonCode());
                        AppLog.error(TAG,"ON_CALL_STATE << getLastStatusComment = "+ callInfo.getLastStatusComment());
                        AppLog.error(TAG,"ON_CALL_STATE << getLastStatusCode = "+ callInfo.getLastStatusCode());
                        // Same split as in the connecting states: an outgoing call is applied and
                        // may stop handling early, and an incoming one posts TALK_LOCK.
                        if(!callInfo.isIncoming()){
                            sipUaReceiver.applyCallInfo(callInfo, null);
                            if (sipUaReceiver.shouldHangupCall(callInfo)) {
                               sipUaReceiver.unlockCpu();
                               return;
                            }
                        } else {
                            AppUtils.postEvent(
                                    new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_TALK_LOCK, callInfo),
                            false);
                        }

                        // Only ongoing calls go further; an ongoing outgoing call may first need
                        // the secondary call's audio unplugged, and then TALK_CALL is posted for
                        // it.
                        if(callInfo.isOngoing()){
                            AppLog.error(TAG,"ON_CALL_STATE isOngoing getCallId = "+ callInfo.getCallId());
                            AppLog.error(TAG,"on_call_state call callInfo.isIncoming() ============================"+ callInfo.isIncoming());
                            if (sipUaReceiver.currentSession != null) {
                                AppLog.error(TAG,"on_call_state - currentCallInfo.getCallId = "+ sipUaReceiver.currentSession.getCallId());
                            }
                                if(!callInfo.isIncoming()){
                                    	// If an incoming secondary call is still active and its
                                    	// media status is 1 or 3, its conference port is
                                    	// disconnected from slot 0 and confConnected is set false
                                    	// to match.
                                    	if (sipUaReceiver.secondarySession != null
                                            && sipUaReceiver.secondarySession.isIncoming()
                                            && sipUaReceiver.secondarySession.isActive()) {
                                        int conf_port = sipUaReceiver.secondarySession.getConfPort();

                                    	int secondaryMediaStatus = sipUaReceiver.secondarySession.getMediaStatus();

                                        if (secondaryMediaStatus == 1
                                                || secondaryMediaStatus == 3) {
                                            pjsua.conf_disconnect(conf_port, 0);
                                            AppLog.error(TAG,"on_call_state - conf_disconnect = "+ sipUaReceiver.secondarySession.getCallId());
                                            sipUaReceiver.secondarySession.confConnected = false;
                                        }
                                    }
                                    AppUtils.postEvent(new ActionEvent(ActionEventType.AT_ACTION,
                                            ActionType.AT_ACTION_TALK_CALL, callInfo), false);
                            }
                        }
                        break;

                    case 6:
                    // onIdle fires only when the receiver reports no ongoing call; this check runs
                    // before the session map and slots are cleared below.
                    if(sipUaReceiver.service.idleListener!=null){
                        if(sipUaReceiver.getOngoingCall()==null){
                            sipUaReceiver.service.idleListener.onIdle();
                        }
                    }

                    sipUaReceiver.removeHangupCall(callInfo);

                    // Stays true for a normal end; each failure branch below sets it false because
                    // those branches post TALK_FAILED, and TALK_REMOVE is then not posted.
                    boolean btn_call_status = true;

                    try {

                           // currentSession 또는 secondarySession 이 callId 를 비교해서, 같으면
                            //            currentSession / secondarySession 을 null 로 만들어 줍니다.
                            // compare callId with currentSession or secondarySession,
                            //            if it is same, make it currentSession / secondarySession null
                        if (sipUaReceiver.currentSession != null
                                && sipUaReceiver.currentSession.getCallId() == callInfo.getCallId()) {
                            sipUaReceiver.currentSession = null;
                            
                            // End tones and failure handling run only when the ended call was the
                            // current session, pref_stop_ring (default 1) is 1 and tones are not
                            // suppressed for this call id; incoming calls always get the inbound
                            // tone, and outgoing ones branch on the last SIP status code, with 200
                            // plus the comment "Normal call clearing" counted as a normal hang-up.
                            if (PrefUtils.getInt(sipUaReceiver.service.context, "pref_stop_ring", 1) == 1) {
                                if (!sipUaReceiver.service.isToneSuppressed(callId)) {
                                    if (callInfo.isIncoming()) {
                                        sipUaReceiver.playWaveFile("inbound_finish.wav", callId, 1);
                                    } else if (callInfo.getLastStatusCode()  == 200
                                            && callInfo.getLastStatusComment().equals("Normal call clearing")) {
                                        sipUaReceiver.playWaveFile("outbound_finish.wav", callId, 1);
                                    } else if (callInfo.getLastStatusCode()  == 603) {
                                        // 603(Declined) 면, 실패 처리 루틴
                                        // if it is 603 (Declined), it is a failed case
                                        if (sipUaReceiver.secondarySession != null
                                                && sipUaReceiver.secondarySession.remoteContact
                                                .equals(callInfo.remoteContact)) {
                                            // When the secondary session has the same remote
                                            // contact as the ended call, the failure event carries
                                            // the string NO instead of the contact; the 503 and
                                            // fallback branches use the same rule.
                                            AppUtils.postEvent(new ActionEvent(
                                                            ActionEventType.AT_ACTION,
                                                            ActionType.AT_ACTION_TALK_FAILED, "NO"),
                                            false);
                                        } else {
                                            AppUtils.postEvent(new ActionEvent(
                                                    ActionEventType.AT_ACTION,
                                                    ActionType.AT_ACTION_TALK_FAILED, callInfo.remoteContact),
                                            false);
                                        }

                                        // On this 603 path the session is removed here, and the
                                        // removal after the tone block runs again for every ended
                                        // call.
                                        synchronized (sipUaReceiver.sessions) {
                                            sipUaReceiver.sessions.remove(callId);
                                            AppLog.error(TAG,"on_call_state callsList = "+ sipUaReceiver.sessions.size());
                                            for (SipCallSessionImpl callSession : sipUaReceiver.getSessions()) {
                                                AppLog.error(TAG,"on_call_state callsList callSession = "+ callSession);
                                            }
                                        }

                                        btn_call_status = false; 
                                    } else if (callInfo.getLastStatusCode()  == 503) {
                                        // A 503 status shows the request_timeout message but plays
                                        // no tone, unlike the fallback branch below.
                                        String message = sipUaReceiver.service.context.getString(R.string.request_timeout);
                                        sipUaReceiver.service.context.showMessage(message);

                                        if (sipUaReceiver.secondarySession != null
                                                && sipUaReceiver.secondarySession.remoteContact
                                                .equals(callInfo.remoteContact)) {
                                            AppUtils.postEvent(new ActionEvent(
                                                            ActionEventType.AT_ACTION,
                                                            ActionType.AT_ACTION_TALK_FAILED, "NO"),
                                            false);
                                        } else {
                                            AppUtils.postEvent(new ActionEvent(
                                                            ActionEventType.AT_ACTION,
                                                            ActionType.AT_ACTION_TALK_FAILED, callInfo.remoteContact),
                                            false);
                                        }

                                        btn_call_status = false; 
                                    } else {
                                        // Any other outgoing status, for example 486, lands here:
                                        // the timeout message is shown, invitefail.wav plays and
                                        // TALK_FAILED is posted.
                                        AppLog.error(TAG,"on_call_state invitefail getLastStatusComment = "+ callInfo.getLastStatusComment());
                                        String message = sipUaReceiver.service.context.getString(R.string.request_timeout);
                                        sipUaReceiver.service.context.showMessage(message);

                                        sipUaReceiver.playWaveFile("invitefail.wav", callId, 1);

                                        if (sipUaReceiver.secondarySession != null
                                                && sipUaReceiver.secondarySession.remoteContact
                                                        .equals(callInfo.remoteContact)) {
                                            AppUtils.postEvent(new ActionEvent(
                                                            ActionEventType.AT_ACTION,
                                                            ActionType.AT_ACTION_TALK_FAILED, "NO"),
                                            false);
                                        } else {
                                            AppUtils.postEvent(new ActionEvent(
                                                            ActionEventType.AT_ACTION,
                                                            ActionType.AT_ACTION_TALK_FAILED,
                                                    callInfo.remoteContact), false);

                                        }

                                        btn_call_status = false;
                                    }
                                }
                            }
                        }

                        // Clears the secondary slot for the ended call even when the tone block
                        // above was skipped because the call was not the current session.
                        if (sipUaReceiver.secondarySession != null
                                && sipUaReceiver.secondarySession.getCallId() == callInfo
                                        .getCallId()) {
                            sipUaReceiver.secondarySession = null;
                        }
                        
                        // With pref_save_history at its default of 1, a history record is written
                        // only when the call has a non-empty recordPath; otherwise the session is
                        // only logged.
                        if (PrefUtils.getInt(sipUaReceiver.service.context, "pref_save_history", 1) == 1) {
                            if (!TextUtils.isEmpty(callInfo.recordPath)) {
                                RecordStore.insertRecord(sipUaReceiver.service.context, callInfo);
                            } else {
                                AppLog.error(TAG,"ON_CALL_STATE insertRecordInfo = " + callInfo);
                            }
                        }
                        // TALK_REMOVE carries callInfoId rather than the session and passes true
                        // as the second argument, while every other event here passes false.
                        if (btn_call_status) {
                            AppUtils.postEvent(
                                    new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_TALK_REMOVE, callInfo.callInfoId),
                            true);
                         }

                        // Map removal and slot clearing share the map's lock, so the map and the
                        // slots change together for any other code synchronized on it.
                        synchronized (sipUaReceiver.sessions) {
                            sipUaReceiver.sessions.remove(callId);
                            AppLog.error(TAG,"on_call_state remove = "+ callInfo);

                            // currentSession 또는 secondarySession 이 callId 를 비교해서, 같으면
                            //            currentSession / secondarySession 을 null 로 만들어 줍니다.
                            // compare callId with currentSession or secondarySession,
                            //            if it is same, make it currentSession / secondarySession null
                            if (sipUaReceiver.secondarySession != null && sipUaReceiver.secondarySession.getCallId() == callId){
                                sipUaReceiver.secondarySession = null;
                            }
                            if (sipUaReceiver.currentSession != null && sipUaReceiver.currentSession.getCallId() == callId){
                                sipUaReceiver.currentSession = null;
                            }


                            AppLog.error(TAG,"on_call_state callsList = "+ sipUaReceiver.sessions.size());
                            for (SipCallSessionImpl callSession : sipUaReceiver.getSessions()) {
                                AppLog.error(TAG,"on_call_state callsList callSession = "+ callSession);
                            }
                        }

                        // Once no sessions remain, the unread-call notice plays and both slots are
                        // cleared as a final reset.
                        if (sipUaReceiver.sessions.size() == 0) {
                            sipUaReceiver.playUnreadCall();
                            
                            sipUaReceiver.currentSession = null;
                            sipUaReceiver.secondarySession = null;
                        }
                    } catch (Exception e) {
                    	// Any exception in the cleanup is printed and swallowed, so the logging,
                    	// release and call-state event after it still run.
                    	e.printStackTrace();
                    }

                        AppLog.error(TAG,"ON_CALL_STATE >> getCallId = "+ callInfo.getCallId());
                        AppLog.error(TAG,"ON_CALL_STATE >> getLastReasonCode = "+ callInfo.getLastReasonCode());
                        AppLog.error(TAG,"ON_CALL_STATE >> getLastStatusComment = "+ callInfo.getLastStatusComment());
                        AppLog.error(TAG,"ON_CALL_STATE >> getLastStatusCode = "+ callInfo.getLastStatusCode());
                        // Logged as a disconnect only when neither the status code nor the reason
                        // code is 200.
                        if (callInfo.getLastStatusCode() != 200 && callInfo.getLastReasonCode() != 200) {
                            AppLog.error(TAG,"on_call_state DISCONNECTED = " + callInfo.getLastStatusCode()
                                    + " / " + callInfo.getLastStatusComment());
                        }
                        // release runs before the call-state event after the switch, which is sent
                        // with this same session.
                        callInfo.release();
                        break;

                    // Other states change nothing and only reach the call-state event sent after
                    // this switch.
                    default:
                        break;
                }

                // Send call state
                SipUaReceiver.sendEventCallState(callInfo, TalkingEventType.CALL);
                break;
            }
            // media state
            case 3: {

                // Media-state messages touch no session slots; only incoming calls post a
                // TALK_LOCK event.
                final SipCallSession callInfo = (SipCallSession) msg.obj;

                if(callInfo.isIncoming()){
                    AppUtils.postEvent(
                            new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_TALK_LOCK, callInfo),
                    false);
                }
                AppLog.error(TAG,"ON_MEDIA_STATE callState = "+ callInfo.getMediaStatus());
                break;
            }

            // Unknown message codes do nothing beyond taking and releasing the CPU lock.
            default: {
                break;
            }
        }
        sipUaReceiver.unlockCpu();
    }

}
