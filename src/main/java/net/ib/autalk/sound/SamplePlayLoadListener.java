/*
 * SoundPool load callback that plays each sample as soon as it has loaded, whatever the status,
 * which is only logged.
 */
package net.ib.autalk.sound;

import android.media.SoundPool;

import net.ib.autalk.log.Logger;

class SamplePlayLoadListener implements SoundPool.OnLoadCompleteListener {

    final SoundPlayer soundPlayer;

    SamplePlayLoadListener(SoundPlayer soundPlayer) {
        this.soundPlayer = soundPlayer;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        Logger.verbose("onLoadComplete - sampleId : ", sampleId, " / status : ", status);
        // Full left and right volume, priority 1, no loop (0) and normal rate 1.0.
        soundPlayer.soundPool.play(sampleId, 1, 1, 1, 0, 1f);
    }

}
