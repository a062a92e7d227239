package com.normetix.ua;

/**
 * Replays the unread recorded talks, on the service executor.
 */
class PlayUnreadRunnable implements Runnable {

    final SipUaReceiver receiver;

    PlayUnreadRunnable(SipUaReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.playUnreadCall();
    }

}
