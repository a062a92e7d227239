package org.pjsip.pjsua;

/**
 * Stand-in for the native early-lock module's callback: the fake stack in {@link pjsua} calls it
 * on the stack thread as an incoming INVITE arrives, before on_incoming_call.
 */
public abstract class EarlyLockCallback {

    public abstract void on_create_early_lock();
}
