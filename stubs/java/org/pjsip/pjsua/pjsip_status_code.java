package org.pjsip.pjsua;

/**
 * Stand-in for pjsip's SIP status codes: the ones the app answers with.
 */
public enum pjsip_status_code {
    PJSIP_SC_OK(200),
    PJSIP_SC_BUSY_HERE(486);

    private final int value;

    pjsip_status_code(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
