/*
 * Volley success callback for the profile photo upload. A success response stores the returned
 * thumbnail address; a failed one is logged and its server message shown as a toast. Either way,
 * progress is then closed and the apply button enabled again.
 */
package net.ib.autalk.ui.channel;

import com.android.volley.Response;

import net.ib.autalk.model.ThumbnailResponse;
import net.ib.autalk.log.Logger;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.PrefUtils;

class PhotoUploadResponseListener implements Response.Listener<ThumbnailResponse> {
    final AccountSettingsFragment owner;

    PhotoUploadResponseListener(final AccountSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(ThumbnailResponse response) {
        try {
            if (response.isSuccess()) {
                Logger.debug("getChannel success [", new com.google.gson.Gson().toJson(response).toString(), "]");

                // The write through PrefUtils goes to the default shared preferences with apply(),
                // so later reads of pref_thumb_url see the new value at once, even before it
                // reaches disk.
                PrefUtils.putString(owner.getAppContext(), "pref_thumb_url", response.thumbnail);
            } else {
                response.logRegisterFailure();
                AppUtils.showToast(owner.getAppContext(), response.getErrorMessage());
            }

            owner.dismissProgress();
            owner.applyButton.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
