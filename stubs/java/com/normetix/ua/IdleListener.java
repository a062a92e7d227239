package com.normetix.ua;

/**
 * Stand-in for the SIP engine's hook told when no call is left.
 */
public interface IdleListener {

    void onIdle();
}
