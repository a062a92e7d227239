/*
 * Posted by AppUtils.hideKeyboardAfterDelay. It hides the soft keyboard for the window that holds
 * the given field, looking up the input method service through ctx.
 */
package net.ib.autalk.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class HideKeyboardRunnable implements Runnable {
	final Context ctx;
	final EditText etMessage;

	HideKeyboardRunnable(Context ctx, EditText etMessage) {
		this.ctx = ctx;
		this.etMessage = etMessage;
	}

	@Override
	public void run() {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
	}
}
