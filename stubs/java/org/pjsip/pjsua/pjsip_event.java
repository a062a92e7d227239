package org.pjsip.pjsua;

/**
 * Stand-in for pjsip's event that comes with a call state change: opaque, as the callers only pass
 * it on.
 */
public class pjsip_event {
}
