package com.normetix.ua;

import android.content.Context;
import android.media.AudioManager;

import com.normetix.api.MediaState;

/**
 * Stand-in for the SIP engine's audio manager: puts the phone's audio in call mode while a talk
 * plays and back afterwards. There is no sound device behind the fake stack, so there are no
 * levels to set.
 */
public class MediaManager {
    private final AudioManager audioManager;
    private int savedMode = -1;

    public MediaManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public synchronized void startAudio() {
        if (savedMode == -1) {
            savedMode = audioManager.getMode();
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public synchronized void stopAudio() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /** Back to the mode the phone had before the first startAudio. */
    public synchronized void resetAudio() {
        audioManager.setMode(savedMode == -1 ? AudioManager.MODE_NORMAL : savedMode);
        savedMode = -1;
    }

    public MediaState getMediaState() {
        MediaState state = new MediaState();
        state.isSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        state.isBluetoothScoOn = audioManager.isBluetoothScoOn();
        return state;
    }
}
