/*
 * Plays unread recorded calls one after another through a MediaPlayer subclass on the voice-call
 * stream. enqueueRecordedCalls refills the queue from RecordStore. playNext starts the head entry,
 * posts an event with a Bundle describing the call and marks the record read. Its completion
 * listener posts a remove event, resets the player and calls playNext again, so one call drains
 * the queue as a chain. stopAndReset clears that listener, which ends the chain until playNext
 * runs again.
 */
package net.ib.autalk.sound;

import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.normetix.api.SipCallSession;
import com.normetix.ua.SipUaReceiver;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import net.ib.autalk.log.Logger;
import net.ib.autalk.model2.ActionEvent;
import net.ib.autalk.model2.ActionEventType;
import net.ib.autalk.model2.ActionType;
import net.ib.autalk.provider.RecordStore;
import net.ib.autalk.provider.contract.ChannelContract;
import net.ib.autalk.utils.AppUtils;

/**
 * Wrapping the MediaPlayer to play the queued recorded calls.
 */

public class CallPlayer extends MediaPlayer {

	/**
	 * FIFO of records waiting to play: offer adds at the tail and poll takes from the head.
	 */
	private LinkedList<SipCallSession> queue;
	private SipUaReceiver receiver;

	public CallPlayer(SipUaReceiver receiver) {
		queue = new LinkedList<SipCallSession>();
		this.receiver = receiver;
	}

	/**
	 * Queues every unread record, oldest first. Records are marked read only when played, so the
	 * ones still queued are among them: the queue is read again rather than added to.
	 */
	public void enqueueRecordedCalls() {
		List<SipCallSession> playList = RecordStore.getUnreadRecords(receiver.getContext());
		queue.clear();
		Logger.error("CallPlayer", "playList size = " + playList.size());
		for(SipCallSession myCallInfo : playList){
			queue.offer(myCallInfo);
			Logger.error("CallPlayer", "playList myCallInfo = " + myCallInfo);
		}
	}
	

	public int getQueueSize() {
		return queue != null ? queue.size() : 0;
	}

	public void stopAndReset() {
		// With the listener cleared, nothing is chained after this stop until playNext installs a
		// new one.
		setOnCompletionListener(null);
		stop();
		reset();
	}

	public void playNext() {
		if (receiver.currentSession != null || receiver.secondarySession != null) {
			Logger.error("Exist activation call.");
			return;
		}
		if (isPlaying()) {
			Logger.error("Already playing a recorded call.");
			return;
		}
		// poll removes the entry before its file is checked, so a missing or non-regular file
		// drops that entry and this call plays nothing.
		final SipCallSession nextPlay = queue.poll();

		if (nextPlay == null) {
			Logger.error("Not exist recorded call to play.");
			return;
		}

		final String path = nextPlay.recordPath;
		final File f = new File(path);
		if (!f.exists() || !f.isFile()) {
			Logger.error("No File!! = " + path);
			return;
		}
		Uri pathUri = Uri.fromFile(f);
		try {
			Logger.error("PLAY [", path, "]");
			// The stream type is set before the data source and prepare. Because prepare is
			// synchronous, start can follow at once.
			setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			setDataSource(receiver.getContext(), pathUri);
			prepare();
			setLooping(false);
			start();
			Bundle data = new Bundle();
			String wholeTitle = nextPlay.name;
			String addTitle = "";
			String thumb = nextPlay.thumbUrl;
			long members = 1;
			// callInfoId must be non-null. When it differs from userId, the channel with that cid
			// supplies the description and member count; with no such row they stay "" and 1.
			if (!nextPlay.callInfoId.equals(nextPlay.userId)) {
				addTitle = "";
				try {
					Cursor cursor = receiver.getContext().getContentResolver()
							.query(ChannelContract.CONTENT_URI, null, "cid=?",
									new String[] { nextPlay.callInfoId }, null);
					if (cursor != null) {
						if (cursor.getCount() > 0) {
							if (cursor.moveToFirst()) {

								addTitle = cursor.getString(cursor.getColumnIndex("name"));
								members = cursor.getLong(cursor.getColumnIndex("members"));
							}
						} else {
							members = 1;
						}
						cursor.close();
					}
				} catch (Exception e) {
					// A failing query is printed, and the call still plays with the default
					// description and count.
					e.printStackTrace();
				}
			} else {
				// When callInfoId equals userId, no channel is looked up. The description is the
				// fixed text Direct Talk and the count stays 1.
				addTitle = "Direct Talk";
			}

			// An empty or null thumb gets the default image. Otherwise a name ending in _T.png
			// becomes _Q.jpg, e.g. a/b_T.png becomes a/b_Q.jpg.
			if (TextUtils.isEmpty(thumb)) {
				thumb = "http://media.example/_Storage/Service/empty_Q.jpg";
			} else {
				if (thumb != null && thumb.endsWith("_T.png")) {
					thumb = thumb.replace("_T.png", "_Q.jpg");
				}
			}

			data.putString("extra_sip_id", nextPlay.callInfoId);
			data.putString("extra_title", wholeTitle);
			data.putString("extra_desc", addTitle);
			data.putLong("extra_count", members);
			data.putString("extra_thumb_url", thumb);
			AppUtils.postEvent(new ActionEvent(ActionEventType.AT_ACTION,
					ActionType.AT_ACTION_TALK_INCOMING_CALL_BY_RECORD, data), false);

			// The record is marked read only after start succeeds. If setDataSource or prepare
			// throws, it stays unread and the next enqueueRecordedCalls queues it again.
			nextPlay.mediaConnected = true;
			RecordStore.markRead(receiver.getContext(), nextPlay);

			Logger.error("CallPlayer", "play poll = " + nextPlay);
			setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {

					AppUtils.postEvent(
							new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_TALK_REMOVE_BY_RECORD, nextPlay.callInfoId),
							false);
					Logger.error("onCompletion [", path, "]");
					// Exceptions from reset or the next play are logged here and end the chain.
					try {
						reset();
						playNext();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			setOnPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					Logger.error("CallPlayer", "onPrepared");
					boolean isPlaying = mp.isPlaying();
					if (!isPlaying) {
						mp.start();
					}
				}
			});
		} catch (IllegalArgumentException e) {
			Logger.logException(e);
		} catch (SecurityException e) {
			Logger.logException(e);
		} catch (IllegalStateException e) {
			Logger.logException(e);
		} catch (IOException e) {
			// An IOException from setDataSource or prepare resets the player so that a later
			// playNext can set a fresh source.
			Logger.logException(e);
			reset();
		}
	}

}
