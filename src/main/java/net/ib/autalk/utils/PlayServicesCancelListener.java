/*
 * Finishes the activity behind the Play Services error dialog when the user cancels that dialog,
 * so the activity does not go on without the services.
 */
package net.ib.autalk.utils;

import android.content.DialogInterface;

class PlayServicesCancelListener implements DialogInterface.OnCancelListener {
	final PlayServicesErrorRunnable parent;

	PlayServicesCancelListener(PlayServicesErrorRunnable playServicesErrorRunnable) {
		this.parent = playServicesErrorRunnable;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		parent.activity.finish();
	}
}
