/*
 * Told by CroutonClickListener which sip id's banner was tapped, after the talk screen has
 * started.
 */
package net.ib.autalk.utils;

public interface SipIdCallback {
	void onSipId(String sipId);
}
