package com.normetix.api;

/**
 * Stand-in for the SIP engine's registration state of an account.
 */
public class SipProfileState {
    private final int accountId;
    private final boolean active;
    private final int statusCode;

    public SipProfileState(int accountId, boolean active, int statusCode) {
        this.accountId = accountId;
        this.active = active;
        this.statusCode = statusCode;
    }

    /** Registered with the server. */
    public boolean isActive() {
        return active;
    }

    /** The last registration answer; 200 when registered. */
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "SipProfileState{account=" + accountId + ", active=" + active + ", status=" + statusCode + "}";
    }
}
