/*
 * Receives the profile fetch result. On success it stores the response in owner.profile and binds
 * it to the form; otherwise it shows the server's error message. Either way it dismisses progress,
 * stops the spinner and re-enables the apply button.
 */
package net.ib.autalk.ui.channel;

import com.android.volley.Response;

import net.ib.autalk.model.MyProfile;
import net.ib.autalk.log.Logger;
import net.ib.autalk.utils.AppUtils;

class ProfileResponseListener implements Response.Listener<MyProfile> {
    final AccountSettingsFragment owner;

    ProfileResponseListener(final AccountSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(MyProfile response) {
        try {
            if (response.isSuccess()) {
                Logger.debug("requestGetProfile success [", new com.google.gson.Gson().toJson(response).toString(), "]");

                // Binding is skipped when the fragment is hidden or its activity is gone or
                // finishing, because bindProfile touches views. owner.profile is then left
                // unchanged as well.
                if (!owner.isHidden() && owner.getActivity() != null && !owner.getActivity().isFinishing()) {
                    owner.profile = response;
                    owner.bindProfile(owner.profile);
                }
            } else {
                AppUtils.showToast(owner.getAppContext(), response.getErrorMessage());
            }

            owner.dismissProgress();
            owner.stopRefreshing();
            owner.applyButton.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
