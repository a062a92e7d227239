package com.normetix.ua;

import android.content.Context;

import com.normetix.api.SipProfile;

/**
 * A module plugged into the SIP service: given the service context, started once, and told when
 * an account changes.
 */
public interface SipModule {

    void initModule();

    void onAccountChanged(int accId, SipProfile acc);

    void setContext(Context ctxt);

}
