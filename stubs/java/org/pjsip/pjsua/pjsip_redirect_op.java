package org.pjsip.pjsua;

/**
 * Stand-in for pjsip's answer to a redirected call.
 */
public enum pjsip_redirect_op {
    PJSIP_REDIRECT_REJECT
}
