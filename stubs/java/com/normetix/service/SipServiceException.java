package com.normetix.service;

/**
 * Stand-in for the SIP engine's checked error: a request the stack refused.
 */
public class SipServiceException extends Exception {

    public SipServiceException(String message) {
        super(message);
    }
}
