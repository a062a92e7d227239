package org.pjsip.pjsua;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the native pointer to a received SIP request: holds the incoming INVITE's headers,
 * read with {@link pjsua#get_rx_data_header}.
 */
public class SWIGTYPE_p_pjsip_rx_data {
    private final Map<String, String> headers = new HashMap<String, String>();

    public SWIGTYPE_p_pjsip_rx_data(Map<String, String> headers) {
        for (Map.Entry<String, String> h : headers.entrySet()) {
            this.headers.put(h.getKey().toLowerCase(Locale.US), h.getValue());
        }
    }

    /** Header names are matched without regard to case, as in SIP; null when absent. */
    public String getHeader(String name) {
        return name == null ? null : headers.get(name.toLowerCase(Locale.US));
    }
}
