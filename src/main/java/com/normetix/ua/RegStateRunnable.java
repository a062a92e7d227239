package com.normetix.ua;

/**
 * Tells the call service, on its executor, that an account's registration state changed.
 */
class RegStateRunnable implements Runnable {

    final SipUaReceiver receiver;
    final int accId;

    RegStateRunnable(SipUaReceiver receiver, int accId) {
        this.receiver = receiver;
        this.accId = accId;
    }

    @Override
    public void run() {
        receiver.service.updateRegistrationState(accId);
    }

}
