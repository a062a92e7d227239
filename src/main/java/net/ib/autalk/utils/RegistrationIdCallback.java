/*
 * Receives the GCM registration id, either the stored id at once or a new id from GcmRegisterTask.
 */
package net.ib.autalk.utils;

public interface RegistrationIdCallback {
	void onRegistrationId(String regId);
}
