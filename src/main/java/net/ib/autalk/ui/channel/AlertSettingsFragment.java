package net.ib.autalk.ui.channel;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import net.ib.autalk.R;
import net.ib.autalk.fragment.ProgressFragment;
import net.ib.autalk.utils.PrefUtils;

/**
 * Alert preferences read by the call code: pref_new_alert (SipUaReceiver shows the new-talk
 * notification) and pref_stop_ring (CallEventHandler plays the finish tone). 1 is on, the default.
 */
public class AlertSettingsFragment extends ProgressFragment {
    private static final String TAG = AlertSettingsFragment.class.getSimpleName();

    public static AlertSettingsFragment newInstance() {
        return new AlertSettingsFragment();
    }

    private void bindSwitch(int viewId, final String key) {
        SwitchCompat switcher = (SwitchCompat) getView().findViewById(viewId);
        switcher.setChecked(PrefUtils.getInt(getAppContext(), key, 1) == 1);
        switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtils.putInt(getAppContext(), key, isChecked ? 1 : 0);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_alert_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        bindSwitch(R.id.new_alert_switch, "pref_new_alert");
        bindSwitch(R.id.stop_ring_switch, "pref_stop_ring");
    }
}
