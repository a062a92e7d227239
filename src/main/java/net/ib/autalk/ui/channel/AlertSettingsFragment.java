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

    /**
     * Shows the int preference key (1 on, the default) on the fragment's switch and writes it back
     * on each change. HistorySettingsFragment binds its switch here too.
     */
    static void bindSwitch(final ProgressFragment fragment, int viewId, final String key) {
        SwitchCompat switcher = (SwitchCompat) fragment.getView().findViewById(viewId);
        switcher.setChecked(PrefUtils.getInt(fragment.getAppContext(), key, 1) == 1);
        switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtils.putInt(fragment.getAppContext(), key, isChecked ? 1 : 0);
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

        bindSwitch(this, R.id.new_alert_switch, "pref_new_alert");
        bindSwitch(this, R.id.stop_ring_switch, "pref_stop_ring");
    }
}
