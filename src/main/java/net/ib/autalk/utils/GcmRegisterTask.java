/*
 * Background task started by initGcm. It makes the blocking GCM register call off the UI thread.
 * On success it hands the id to the callback and then stores it with the app version code. On
 * failure it only logs, and the callback is never called. The result message is logged in
 * onPostExecute on the UI thread.
 */
package net.ib.autalk.utils;

import android.content.Context;
import android.os.AsyncTask;

import net.ib.autalk.log.Logger;

final class GcmRegisterTask extends AsyncTask<Void, Void, String> {
	final Context context;
	final String senderId;
	final RegistrationIdCallback callback;

	GcmRegisterTask(Context ctx, String senderId, RegistrationIdCallback callback) {
		this.context = ctx;
		this.senderId = senderId;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		Logger.debug(AppUtils.TAG, "initGCM doInBackground");
		String msg;
		try {
			String regid = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(context).register(senderId);
			msg = "Device registered, registration ID=" + regid;
			// The callback runs on the worker thread, before the id is stored, so a caller that
			// touches the UI must switch threads.
			callback.onRegistrationId(regid);
			AppUtils.storeRegistrationId(context, regid);
		} catch (Exception ex) {
			ex.printStackTrace();
			msg = "Error :" + ex.getMessage();
		}
		return msg;
	}

	@Override
	protected void onPostExecute(String msg) {
		Logger.error(AppUtils.TAG, "initGCM = " + msg);
	}
}
