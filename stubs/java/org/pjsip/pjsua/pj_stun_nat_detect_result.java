package org.pjsip.pjsua;

/**
 * Stand-in for the result of pjsip's NAT type detection.
 */
public class pj_stun_nat_detect_result {
    private final String natTypeName;
    private final int status;

    public pj_stun_nat_detect_result(String natTypeName, int status) {
        this.natTypeName = natTypeName;
        this.status = status;
    }

    public String getNat_type_name() {
        return natTypeName;
    }

    public int getStatus() {
        return status;
    }
}
