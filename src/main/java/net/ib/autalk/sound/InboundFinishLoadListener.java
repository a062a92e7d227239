/*
 * SoundPool load callback for the inbound finish sound. It stores the loaded sample id in the
 * owning SoundPlayer and then calls playInboundFinish, so the id is in place before that call. The
 * id is stored whatever the status, which is only logged.
 */
package net.ib.autalk.sound;

import android.content.Context;
import android.media.SoundPool;

import net.ib.autalk.log.Logger;

class InboundFinishLoadListener implements SoundPool.OnLoadCompleteListener {

    final SoundPlayer soundPlayer;
    final Context context;

    InboundFinishLoadListener(SoundPlayer soundPlayer, Context context) {
        this.soundPlayer = soundPlayer;
        this.context = context;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        Logger.verbose("playInboundFinish - sampleId : ", sampleId, " / status : ", status);
        soundPlayer.inboundFinishId = sampleId;
        soundPlayer.playInboundFinish(context);
    }
}
