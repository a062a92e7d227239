/*
 * Plays short cue sounds on the voice-call audio stream through one shared SoundPool and keeps the
 * voice-call volume in preferences. On first use, each play method applies the stored volume,
 * loads its raw sample and hands the load to a completion listener. Later calls play the cached
 * sample ID directly. getVolume seeds a default of half the stream maximum when the stored value
 * is negative.
 */
package net.ib.autalk.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

import net.ib.autalk.R;
import net.ib.autalk.utils.PrefUtils;

public class SoundPlayer {

	/**
	 * Created lazily by getInstance and shared by all callers afterwards.
	 */
	private static SoundPlayer instance = null;

	private AudioManager audioManager;

	SoundPool soundPool;

	/**
	 * -1 marks a sample not loaded yet; any other value is treated as a playable SoundPool sample
	 * ID.
	 */
	int inboundStartId = -1;
	int outboundStartId = -1;
	int inboundFinishId = -1;
	int outboundFinishId = -1;
	int inviteFailId = -1;

	private boolean initialized;

	private HashMap<Integer, Integer> loadedSounds;


	private SoundPlayer() {
		initialized = false;
        // At most five streams play at once, on the voice-call stream, with sample-rate quality 0.
        soundPool = new SoundPool(5, AudioManager.STREAM_VOICE_CALL, 0);
        loadedSounds = new HashMap<Integer, Integer>();
	}

	public static SoundPlayer getInstance() {
		createInstance();
		return instance;
	}

	private static void createInstance() {
		if(instance == null) {
			instance = new SoundPlayer();
		}
	}

	private void applyStoredVolume(Context context) {
		int storedVolume = getVolume(context);
		setVolume(context, storedVolume);
	}

	public AudioManager getAudioManager(Context context) {
		if (audioManager == null) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		return audioManager;
	}

	public void setVolume(Context context, int volume) {
		AudioManager audioManager = getAudioManager(context);
        // Flag 0 changes the stream volume without showing any UI; the value is then saved so
        // getVolume returns it next time.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
        PrefUtils.setPrefInt(context, "pref_volume", volume);
    }

	public void playInboundStart(Context context) {
		if (inboundStartId == -1) {
			applyStoredVolume(context);
			soundPool.load(context, R.raw.inbound_start, 1);
			// Registering a listener replaces any earlier one on this pool, so only the latest
			// listener receives load callbacks.
			soundPool.setOnLoadCompleteListener(new InboundStartLoadListener(this, context));
		} else {
			// Full left and right volume, priority 1, no loop, normal playback rate.
			soundPool.play(inboundStartId, 1, 1, 1, 0, 1f);
		}
	}

	public void playInboundFinish(Context context) {
		if (inboundFinishId == -1) {
			applyStoredVolume(context);
			soundPool.load(context, R.raw.inbound_finish, 1);
			soundPool.setOnLoadCompleteListener(new InboundFinishLoadListener(this, context));
		} else {
			soundPool.play(inboundFinishId, 1, 1, 1, 0, 1);
		}
	}

	public void playOutboundStart(Context context) {
		if (outboundStartId == -1) {
			applyStoredVolume(context);
			soundPool.load(context, R.raw.outbound_start, 1);
			soundPool.setOnLoadCompleteListener(new OutboundStartLoadListener(this, context));
		} else {
			soundPool.play(outboundStartId, 1, 1, 1, 0, 1);
		}
	}

	public void playOutboundFinish(Context context) {
		if (outboundFinishId == -1) {
			applyStoredVolume(context);
			soundPool.load(context, R.raw.outbound_finish, 1);
			soundPool.setOnLoadCompleteListener(new OutboundFinishLoadListener(this, context));
		} else {
			soundPool.play(outboundFinishId, 1, 1, 1, 0, 1);
		}
	}

	public void playInviteFail(Context context) {
		if (inviteFailId == -1) {
			applyStoredVolume(context);
			soundPool.setOnLoadCompleteListener(new SamplePlayLoadListener(this));
			inviteFailId = soundPool.load(context, R.raw.invitefail, 1);
		} else {
			soundPool.play(inviteFailId, 1, 1, 1, 0, 1);
		}
	}

	public int getVolume(Context context) {
		int storedVolumeInt = PrefUtils.getPrefInt(context, "pref_volume");
		if(storedVolumeInt < 0){
			int maxVolume = getMaxVolume(context);
			// Integer division: a maximum of 5 gives a default of 2, which setVolume both applies
			// and stores.
			storedVolumeInt = (maxVolume / 2);
			setVolume(context, storedVolumeInt);
		}
		return storedVolumeInt;
	}

	public int getMaxVolume(Context context) {
		return getAudioManager(context).getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	}

}
