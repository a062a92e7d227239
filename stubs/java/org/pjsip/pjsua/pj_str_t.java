package org.pjsip.pjsua;

/**
 * Stand-in for pjsip's native string: holds a Java String.
 */
public class pj_str_t {
    private final String value;

    public pj_str_t(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
