package net.ib.autalk.ui.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import net.ib.autalk.R;
import net.ib.autalk.fragment.ProgressFragment;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.StorageUtils;

/**
 * The save-history preference (pref_save_history, read by CallEventHandler, default 1) and the
 * size of the recorded history. Deleting all history is the activity's menu.
 */
public class HistorySettingsFragment extends ProgressFragment {
    private static final String TAG = HistorySettingsFragment.class.getSimpleName();

    private TextView sizeText;

    public static HistorySettingsFragment newInstance() {
        return new HistorySettingsFragment();
    }

    /**
     * Measures the record folder on the calling thread (SettingsActivity calls this from a
     * background thread) and shows the size on the UI thread.
     */
    public void loadHistorySize() {
        final String size = AppUtils.formatFileSize(AppUtils.getStorageSize(new File(StorageUtils.getRecordPath())));
        sizeText.post(new Runnable() {
            @Override
            public void run() {
                sizeText.setText(size);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_history_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        sizeText = (TextView) getView().findViewById(R.id.history_size);

        AlertSettingsFragment.bindSwitch(this, R.id.save_history_switch, "pref_save_history");

        loadHistorySize();
    }
}
