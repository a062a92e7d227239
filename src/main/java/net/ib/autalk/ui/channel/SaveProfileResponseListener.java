/*
 * Volley success callback for saving the profile. On success it confirms with a toast, makes the
 * four edit fields read-only and leaves the screen by popping the back stack; on failure it logs
 * and shows the server's message. In both cases progress is then closed and the apply button
 * enabled.
 */
package net.ib.autalk.ui.channel;

import com.android.volley.Response;

import net.ib.autalk.R;
import net.ib.autalk.model.ChannelListResponse;
import net.ib.autalk.log.Logger;
import net.ib.autalk.utils.AppUtils;

class SaveProfileResponseListener implements Response.Listener<ChannelListResponse> {
    final AccountSettingsFragment owner;

    SaveProfileResponseListener(final AccountSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(ChannelListResponse response) {
        try {
            if (response.isSuccess()) {
                Logger.debug("requestLogout success [", new com.google.gson.Gson().toJson(response).toString(), "]");
                AppUtils.showToast(owner.getAppContext(), R.string.changed);
                // The fields are disabled before the pop, so they stay read-only even when
                // popBackStackImmediate finds nothing to pop and returns false.
                owner.nameEdit.setEnabled(false);
                owner.aboutEdit.setEnabled(false);
                owner.emailEdit.setEnabled(false);
                owner.phoneEdit.setEnabled(false);
                // The pop runs synchronously, and the owner is still used by the two steps that
                // follow it.
                owner.getActivity().getSupportFragmentManager().popBackStackImmediate();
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
