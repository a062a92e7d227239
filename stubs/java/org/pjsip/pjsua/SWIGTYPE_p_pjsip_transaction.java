package org.pjsip.pjsua;

/**
 * Stand-in for the native pointer to a SIP transaction: opaque, the fake stack never hands one out.
 */
public class SWIGTYPE_p_pjsip_transaction {
}
