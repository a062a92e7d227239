/*
 * Picks the session that drives the talk screen from the activity's call list and records its id
 * in the activity. The list is read under callsLock, and the remaining sessions are folded
 * pairwise through pickBetterSession, so the result is whichever session is kept after the last
 * comparison. The chosen session's state then either clears the active id and asks the talk
 * fragment to hide, or stores the id so a later hangup can target it.
 */
package net.ib.autalk.ui;

import com.normetix.api.SipCallSession;
import com.normetix.d.b_2;
import com.normetix.utils.AppLog;

class CallUiUpdater implements Runnable {
	      final TalkRoomActivity activity;
	      
	      CallUiUpdater(TalkRoomActivity act) {
	      activity = act;
	      }
	      @Override
	      public void run() {
	      // Retrieve the good current sip session
	      SipCallSession activeCall = null;

	      int earlyState = 0;
	      int confirmedState = 0;

	      // Calls may be null if sip service is not started
	      synchronized (activity.callsLock) {
	      if (activity.calls != null) {
	      for (SipCallSession call : activity.calls) {
	        AppLog.debug(activity.TAG,"We have a call "+call.getCallId()+" / "+call.getCallState()+"/"+call.getMediaStatus());
	      	  
	        // Sessions with isAfterEnded() true are skipped. The rest are tallied by isBeforeConfirmed() and passed to
	        // pickBetterSession.
	        if (!call.isAfterEnded()) {
	      	  if (call.isBeforeConfirmed()) {
	      		  earlyState += 1;
	      	  }else {
	      		  confirmedState += 1;
	      	  }
	      	  // With activeCall starting as null, the first counted session wins outright; for B
	      	  // confirmed followed by C still early, B stays because an early candidate loses.
	      	  activeCall = activity.pickBetterSession(call, activeCall);
	        }
	      }
	      }
	      }
	      
	      	// --CURRENT CALL--
			if (activeCall != null) {
				
			AppLog.debug(activity.TAG,"Active call is "+activeCall.getCallId());
			AppLog.debug(activity.TAG,"Update ui from call "+activeCall.getCallId()+" state "+b_2.a(activeCall, activity));
			int callState=activeCall.getCallState();
			
			// DETAILLED STATE -----------
			switch (callState) {
				case 0:
				case 6:
					AppLog.debug(activity.TAG,"Active call session is disconnected or null wait for quit...");
					
					// Setting -1 makes the activity's hangup event do nothing, and the return
					// skips the closing log.
					activity.activeCallId = -1;
					if (activity.talkFragment != null  ) {
						activity.talkFragment.scheduleHide();
					}
					return;
				case 1:
				case 2:
				case 3:
				case 4:
					AppLog.debug(activity.TAG,"Acquire wake up lock");
					activity.activeCallId = activeCall.getCallId();
					break;
				default:
					break;
			}
			
			AppLog.debug(activity.TAG,"we leave the update ui function");
			
			}
	      }
}
