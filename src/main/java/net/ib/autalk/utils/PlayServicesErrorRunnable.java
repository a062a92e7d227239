/*
 * Run on the UI thread by checkPlayServices. It shows the library's resolution dialog for
 * resultCode, and cancelling that dialog finishes the activity. If the library returns no dialog
 * for the code, a plain message dialog is shown instead, and it does not finish the activity.
 */
package net.ib.autalk.utils;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.GooglePlayServicesUtil;

final class PlayServicesErrorRunnable implements Runnable {
	final int resultCode;
	final Activity activity;

	PlayServicesErrorRunnable(int resultCode, Activity activity) {
		this.resultCode = resultCode;
		this.activity = activity;
	}

	@Override
	public void run() {
		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000, new PlayServicesCancelListener(this));
		if (dialog != null) {
			dialog.show();
		} else {
			AppUtils.showMessageDialog(activity, "Something went wrong. Please make sure that you have the Play Store installed and that you are connected to the internet. Contact developer with details if this persists.");
		}
	}
}
