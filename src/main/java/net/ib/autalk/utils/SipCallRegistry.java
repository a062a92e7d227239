/*
 * Process-wide list of the current SIP call sessions, keyed by userId. addCall and removeCall each
 * lock on the list itself. addCall replaces any entry with the same userId.
 */
package net.ib.autalk.utils;

import com.normetix.api.SipCallSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks all SIP calls.
 */
public class SipCallRegistry {

	private static List<SipCallSession> sessions = new ArrayList<SipCallSession>();

	/**
	 * Returns the shared list itself, not a copy, so reading it outside synchronized(sessions) is
	 * not covered by the lock.
	 */
	public static List<SipCallSession> getSessions() {
		return sessions;
	}

	public static void addCall(SipCallSession callInfo) {
		com.normetix.utils.AppLog.error("SIP UA Receiver", "add callInfo1 = " + callInfo);
		// Removing first lets the new session replace any held one with an equal userId, so the list
		// keeps at most one entry per userId.
		removeCall(callInfo);
		boolean contains = false;
		synchronized (sessions) {
			// The check runs after the removal in a separate lock, so it also catches an entry
			// with the same userId added in between.
			for (SipCallSession session : sessions) {
				if (session.userId.equals(callInfo.userId)) {
					contains = true;
					break;
				}
			}
			if (contains == false) {
				sessions.add(callInfo);
				com.normetix.utils.AppLog.error("SIP UA Receiver", "add callInfo2 = " + callInfo);
			}
			logCount();
		}
	}

	private static void logCount() {
		com.normetix.utils.AppLog.error("SIP UA Receiver", "logCount count = " + sessions.size());
	}

	public static void removeCall(SipCallSession callInfo) {
		com.normetix.utils.AppLog.error("SIP UA Receiver", "removeHangupCall callInfo1 = " + callInfo);
		synchronized (sessions) {
			for (SipCallSession session : sessions) {
				if (session.userId.equals(callInfo.userId)) {
					// Breaking right after the removal stops the loop before the iterator is used
					// again, which would throw ConcurrentModificationException. Only the first
					// match is removed.
					sessions.remove(session);
					com.normetix.utils.AppLog.error("SIP UA Receiver", "removeHangupCall callInfo2 = " + session);
					break;
				}
			}
			logCount();
		}
	}
}
