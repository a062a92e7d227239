/*
 * SoundPool load callback for the outbound finish sound. It stores the loaded sample id in the
 * owning SoundPlayer and then calls playOutboundFinish, so the id is in place before that call.
 * The id is stored whatever the status, which is only logged.
 */
package net.ib.autalk.sound;

import android.content.Context;
import android.media.SoundPool;

import net.ib.autalk.log.Logger;

class OutboundFinishLoadListener implements SoundPool.OnLoadCompleteListener {

    final SoundPlayer soundPlayer;
    final Context context;

    OutboundFinishLoadListener(SoundPlayer soundPlayer, Context context) {
        this.soundPlayer = soundPlayer;
        this.context = context;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        Logger.verbose("playOutboundFinish - sampleId : ", sampleId, " / status : ", status);
        soundPlayer.outboundFinishId = sampleId;
        soundPlayer.playOutboundFinish(context);
    }
}
