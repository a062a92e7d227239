package org.pjsip.pjsua;

/**
 * Stand-in for pjsua's Java callback class (the native SIP stack is not rebuilt here): the fake
 * stack in {@link pjsua} calls these on its one stack thread. Every body is empty or neutral.
 */
public abstract class Callback {

    public Callback() {
    }

    public void on_reg_state(int accId) {
    }

    public void on_incoming_call(int accId, int callId, SWIGTYPE_p_pjsip_rx_data rdata) {
    }

    public void on_call_state(int callId, pjsip_event e) {
    }

    public void on_call_tsx_state(int callId, SWIGTYPE_p_pjsip_transaction tsx, pjsip_event e) {
    }

    public void on_call_media_state(int callId) {
    }

    public void on_call_transfer_status(int callId, int statusCode, pj_str_t statusText, int final_, SWIGTYPE_p_int pCont) {
    }

    public void on_pager(int callId, pj_str_t from, pj_str_t to, pj_str_t contact, pj_str_t mimeType, pj_str_t body) {
    }

    public void on_nat_detect(pj_stun_nat_detect_result res) {
    }

    public void on_setup_audio(int callId) {
    }

    public void on_teardown_audio() {
    }

    public int timer_schedule(int entryPtr, int delayMsec, int timerId) {
        return 0;
    }

    public int timer_cancel(int entryPtr, int timerId) {
        return 0;
    }

    public int on_validate_audio_clock_rate(int clockRate) {
        return 0;
    }

    public int on_set_micro_source() {
        return 0;
    }

    public pjsip_redirect_op on_call_redirected(int callId, pj_str_t target) {
        return pjsip_redirect_op.PJSIP_REDIRECT_REJECT;
    }
}
