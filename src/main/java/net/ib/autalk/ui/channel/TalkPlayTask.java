/*
 * Plays one recording file on the voice-call audio stream from an AsyncTask. Preparing and
 * starting the player run on the background thread. Completion or a failure posts a UI-thread
 * reset of the fragment's playingPosition to -1 and redraws the list. The caller sets
 * playingPosition before execute, and onPreExecute redraws so that row shows as playing.
 */
package net.ib.autalk.ui.channel;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

import net.ib.autalk.log.Logger;

class TalkPlayTask extends AsyncTask<Void, Void, Void> {
    public String path;
    final TalkHistoryFragment fragment;

    public TalkPlayTask(TalkHistoryFragment fragment, String path) {
        super();
        this.fragment = fragment;
        this.path = path;
        Logger.error(TalkHistoryFragment.TAG, "TalkHistoryPlayTask path = " + this.path);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // This runs on the UI thread before doInBackground, so the redraw picks up the
        // playingPosition the caller just set.
        fragment.adapter.notifyDataSetChanged();
    }

    MediaPlayer player;

    /**
     * The method returns once playback has started, so the task can be FINISHED while sound still
     * plays; only stopPlayback or completion ends it.
     */
    @Override
    protected Void doInBackground(Void... params) {
        stopPlayback();
        play(this.path);
        return null;
    }

    private void play(String path) {
        Logger.error(TalkHistoryFragment.TAG, "TalkHistoryPlayTask play");
        try {
            Uri uri = Uri.fromFile(new File(path));
            player = new MediaPlayer();
            player.reset();
            // On completion the UI reset is posted, and then the player is stopped and released.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    resetPlayingPosition();
                    player.stop();
                    player.release();
                    player = null;
                }
            });
            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            player.setDataSource(fragment.getContext(), uri);
            // prepare blocks the background thread until the file is ready.
            player.prepare();
            Logger.error(TalkHistoryFragment.TAG, "TalkHistoryPlayTask getDuration = " + player.getDuration());
            player.setLooping(false);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            resetPlayingPosition();
            player.release();
            player = null;
        }
    }

    /**
     * The reset is posted to the list because the caller may be on the background or player
     * thread.
     */
    final void resetPlayingPosition() {
        Logger.error(TalkHistoryFragment.TAG, "TalkHistoryPlayTask clearList");
        fragment.stickyList.post(new Runnable() {
            @Override
            public void run() {
                fragment.playingPosition = -1;
                fragment.adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Only a player that is playing is stopped and released; a player that is not playing is left
     * as it is.
     */
    public void stopPlayback() {
        Logger.error(TalkHistoryFragment.TAG, "TalkHistoryPlayTask stop");
        if (player != null && player.isPlaying()) {
            player.stop();
            player.release();
            player = null;
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    /**
     * This runs on the UI thread after cancel, as a second stop in case the sound started after
     * the caller's own stop.
     */
    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        Logger.error(TalkHistoryFragment.TAG, "TalkHistoryPlayTask onCancelled");
        stopPlayback();
    }
}
