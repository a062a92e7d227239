/*
 * Runnable that TalkRoomActivity posts to the UI thread after the cached media state changes.
 */
package net.ib.autalk.ui;

class MediaUiUpdater implements Runnable {
    final TalkRoomActivity activity;
    
    MediaUiUpdater(TalkRoomActivity act) {
    	activity = act;
    }
    @Override
    public void run() {
    	
    }
}
