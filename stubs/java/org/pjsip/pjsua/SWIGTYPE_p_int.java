package org.pjsip.pjsua;

/**
 * Stand-in for a native int pointer: opaque, the fake stack never hands one out.
 */
public class SWIGTYPE_p_int {
}
