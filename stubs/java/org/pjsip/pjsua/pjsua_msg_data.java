package org.pjsip.pjsua;

/**
 * Stand-in for the extra headers/body a pjsua request may carry: empty, none are sent.
 */
public class pjsua_msg_data {
}
