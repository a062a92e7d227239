/*
 * Two seek bars edit the call speaker levels. Each bar's maximum is SoundPlayer's max volume, its
 * position is the stored float times ten, and a user drag stores the level divided by ten through
 * SipConfigManager. Both bars are bound in onActivityCreated, after the view has been inflated.
 */
package net.ib.autalk.ui.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.normetix.api.SipConfigManager;

import net.ib.autalk.R;
import net.ib.autalk.fragment.ProgressFragment;
import net.ib.autalk.log.Logger;
import net.ib.autalk.sound.SoundPlayer;

/**
 * Speaker levels for calls, kept as TalkActivity keeps them: the bar level on the voice-call
 * stream scale, stored as a tenth under snd_speaker_level and snd_bt_speaker_level.
 */
public class AudioSettingsFragment extends ProgressFragment {
    private static final String TAG = AudioSettingsFragment.class.getSimpleName();

    public static AudioSettingsFragment newInstance() {
        return new AudioSettingsFragment();
    }

    /**
     * Needs the fragment's view to exist, because the bar is looked up through getView(). Each
     * call binds one bar to one settings key.
     */
    private void bindLevel(int viewId, final String settingKey) {
        SeekBar levelBar = (SeekBar) getView().findViewById(viewId);
        levelBar.setMax(SoundPlayer.getInstance().getMaxVolume(getAppContext()));
        // Read back as TalkActivity.updateUIFromMedia does: times 10, truncated.
        levelBar.setProgress((int) (SipConfigManager.getPreferenceFloatValue(getAppContext(), settingKey) * 10));
        levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekbar, int level, boolean fromTouch) {
                // Only user drags are stored. The setProgress call in bindLevel reports fromTouch
                // as false, so it writes nothing back.
                if (fromTouch) {
                    // The float cast keeps the tenths: for example, level 7 is stored as 0.7
                    // rather than 0.
                    float newValue = ((float) level / 10);
                    SipConfigManager.setPreferenceFloatValue(getAppContext(), settingKey, newValue);
                    Logger.error(TAG, settingKey + " level = " + level + " newValue = " + newValue);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_audio_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each speaker has its own key, so the two bars never overwrite each other's level.
        bindLevel(R.id.speaker_level, "snd_speaker_level");
        bindLevel(R.id.bt_speaker_level, "snd_bt_speaker_level");
    }
}
