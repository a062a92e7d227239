package com.normetix.api;

/**
 * Stand-in for the SIP engine's account profile: the SIP identity the app adds after login.
 */
public class SipProfile {
    public String username;
    public String password;
    public String domain;
    public String displayName;
    public int id = -1;
}
