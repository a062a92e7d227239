/*
 * Volley error callback for the profile photo upload: it logs the error and shows it as a toast,
 * then closes the owner's progress and enables its apply button again so the upload can be
 * retried.
 */
package net.ib.autalk.ui.channel;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.ib.autalk.log.Logger;
import net.ib.autalk.utils.AppUtils;

class PhotoUploadErrorListener implements Response.ErrorListener {
    final AccountSettingsFragment owner;

    PhotoUploadErrorListener(final AccountSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // An exception in any step is printed and swallowed, and the steps after it are skipped.
        try {
            Logger.logException(volleyError);
            AppUtils.showExceptionToast(owner.getAppContext(), volleyError);
            owner.dismissProgress();
            owner.applyButton.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
