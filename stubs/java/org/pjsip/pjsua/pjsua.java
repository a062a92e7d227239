package org.pjsip.pjsua;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for pjsua, the native SIP user agent (signalling, audio, conference bridge, recorder),
 * which is not rebuilt here. A fake stack in plain Java: an in-memory account and call table, and
 * callbacks delivered one at a time on one stack thread. Nothing calls back from inside a caller's
 * request, and work asked for from inside a callback is queued behind it. The far end answers as
 * the SIP server would, one step every {@link #STEP_DELAY_MS} milliseconds. There is no audio: the
 * conference bridge links nothing, and a call's signal level is whether its far end talks.
 */
public class pjsua {
    private static final String TAG = "pjsua";

    private static final int PJ_SUCCESS = 0;
    private static final int PJ_EINVAL = 70004;

    private static final int CALLING = 1;
    private static final int INCOMING = 2;
    private static final int EARLY = 3;
    private static final int CONNECTING = 4;
    private static final int CONFIRMED = 5;
    private static final int DISCONNECTED = 6;
    /** Not a call state: the step in which a call's media becomes active. */
    private static final int MEDIA_ACTIVE = -2;

    private static final Object LOCK = new Object();
    private static final Map<Integer, StackCall> calls = new TreeMap<Integer, StackCall>();
    private static final Map<Integer, Account> accounts = new TreeMap<Integer, Account>();
    private static int nextCallId = 0;
    private static ScheduledExecutorService stack;

    /** How long the far end takes for each step of a call or registration. */
    private static final long STEP_DELAY_MS = 100;
    private static volatile Callback callback;
    private static volatile Callback monitor;
    private static volatile EarlyLockCallback earlyLockCallback;

    private static class Account {
        boolean registered;
        int statusCode;
    }

    /** One thing the far end does to a call: a new call state, or media becoming active. */
    private static class Step {
        final int state;
        final int code;
        final String text;

        Step(int state, int code, String text) {
            this.state = state;
            this.code = code;
            this.text = text;
        }
    }

    private interface Delivery {
        void to(Callback cb);
    }

    // ---- life cycle and set-up (used by the engine stand-in) ----

    /** Starts a fresh stack: empty tables and a new stack thread. */
    public static void init() {
        destroy();
        synchronized (LOCK) {
            stack = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "pjsua stack");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
    }

    public static void destroy() {
        ScheduledExecutorService old;
        synchronized (LOCK) {
            old = stack;
            stack = null;
            calls.clear();
            accounts.clear();
            nextCallId = 0;
        }
        callback = null;
        monitor = null;
        earlyLockCallback = null;
        if (old != null) {
            old.shutdownNow();
        }
    }

    /** The callback that gets every stack event. */
    public static void set_callback(Callback cb) {
        callback = cb;
    }

    /** A second callback that gets every stack event after {@link #set_callback the callback}. */
    public static void set_monitor(Callback cb) {
        monitor = cb;
    }

    /** Runs the task on the stack thread after the work queued so far. */
    public static void stack_post(Runnable task) {
        post(task, 0);
    }

    // ---- accounts ----

    public static int acc_add(int accId) {
        synchronized (LOCK) {
            if (!accounts.containsKey(accId)) {
                accounts.put(accId, new Account());
            }
        }
        return PJ_SUCCESS;
    }

    /** REGISTER (renew 1) or unREGISTER (renew 0); on_reg_state follows once the server answered. */
    public static int acc_set_registration(final int accId, final int renew) {
        synchronized (LOCK) {
            if (!accounts.containsKey(accId)) {
                return PJ_EINVAL;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    Account a = accounts.get(accId);
                    if (a == null) {
                        return;
                    }
                    a.registered = renew != 0;
                    a.statusCode = 200;
                }
                deliverRegState(accId);
            }
        }, STEP_DELAY_MS);
        return PJ_SUCCESS;
    }

    public static boolean acc_is_registered(int accId) {
        synchronized (LOCK) {
            Account a = accounts.get(accId);
            return a != null && a.registered;
        }
    }

    /** The last registration answer's status code; 0 before any. */
    public static int acc_get_status(int accId) {
        synchronized (LOCK) {
            Account a = accounts.get(accId);
            return a == null ? 0 : a.statusCode;
        }
    }

    // ---- calls ----

    /**
     * Places a call. The far end answers CALLING, EARLY (180), CONNECTING (200), media active,
     * CONFIRMED; with a failCode (e.g. 603, 503, 408) it answers CALLING, then DISCONNECTED with
     * that code. An unknown or unregistered account fails with 503. Returns the call id.
     */
    public static int call_make(int accId, String remoteContact, int failCode) {
        int callId;
        synchronized (LOCK) {
            Account a = accounts.get(accId);
            if (a == null || !a.registered) {
                failCode = 503;
            }
            callId = newCall(accId, remoteContact).callId;
        }
        if (failCode >= 300) {
            runSteps(callId, Arrays.asList(new Step(CALLING, 0, ""),
                    new Step(DISCONNECTED, failCode, reasonText(failCode))), 0);
        } else {
            runSteps(callId, Arrays.asList(new Step(CALLING, 0, ""),
                    new Step(EARLY, 180, "Ringing"),
                    new Step(CONNECTING, 200, "OK"),
                    new Step(MEDIA_ACTIVE, 0, null),
                    new Step(CONFIRMED, 200, "OK")), 0);
        }
        return callId;
    }

    /** Answers an incoming call: 200 connects it (CONNECTING, media active, CONFIRMED), 300 and up rejects it. */
    public static int call_answer(int callId, long code, pj_str_t reason, pjsua_msg_data msgData) {
        synchronized (LOCK) {
            StackCall c = calls.get(callId);
            if (c == null || !c.incoming || c.state >= CONNECTING) {
                return PJ_EINVAL;
            }
        }
        int sc = (int) code;
        if (sc >= 300) {
            runSteps(callId, Arrays.asList(new Step(DISCONNECTED, sc, reasonText(sc))), 0);
        } else if (sc >= 200) {
            runSteps(callId, Arrays.asList(new Step(CONNECTING, 200, "OK"),
                    new Step(MEDIA_ACTIVE, 0, null),
                    new Step(CONFIRMED, 200, "OK")), 0);
        } else {
            runSteps(callId, Arrays.asList(new Step(EARLY, sc, reasonText(sc))), 0);
        }
        return PJ_SUCCESS;
    }

    /** Ends the call, from whichever thread: DISCONNECTED with 200 "Normal call clearing". */
    public static int call_hangup(int callId, long code, pj_str_t reason, pjsua_msg_data msgData) {
        return end(callId);
    }

    /**
     * Logout: hangs up every call and unregisters every account (each with on_reg_state), then runs
     * done on the stack thread; done runs at once if the stack is not running.
     */
    public static void hangup_all_and_unregister(final Runnable done) {
        List<Integer> ids = new ArrayList<Integer>();
        synchronized (LOCK) {
            ids.addAll(calls.keySet());
        }
        for (int id : ids) {
            end(id);
        }
        boolean posted = post(new Runnable() {
            @Override
            public void run() {
                List<Integer> registered = new ArrayList<Integer>();
                synchronized (LOCK) {
                    for (Map.Entry<Integer, Account> a : accounts.entrySet()) {
                        if (a.getValue().registered) {
                            a.getValue().registered = false;
                            a.getValue().statusCode = 200;
                            registered.add(a.getKey());
                        }
                    }
                }
                for (int accId : registered) {
                    deliverRegState(accId);
                }
                done.run();
            }
        }, 0);
        if (!posted) {
            done.run();
        }
    }

    /** Calls not yet disconnected. */
    public static long call_get_count() {
        long count = 0;
        synchronized (LOCK) {
            for (StackCall c : calls.values()) {
                if (c.state != DISCONNECTED) {
                    count++;
                }
            }
        }
        return count;
    }

    /** A copy of the call's row, or null once the call is gone. */
    public static StackCall get_call(int callId) {
        synchronized (LOCK) {
            StackCall c = calls.get(callId);
            return c == null ? null : c.copy();
        }
    }

    // ---- what the far end sends ----

    /**
     * An INVITE from the server to a registered account: the early-lock callback fires, then
     * on_incoming_call with the given headers. The far end talks from the start. Returns the call
     * id, or -1 when the account is not registered (the server would not send it).
     */
    public static int incoming_call(final int accId, String remoteContact, Map<String, String> headers) {
        final int callId;
        final SWIGTYPE_p_pjsip_rx_data rdata = new SWIGTYPE_p_pjsip_rx_data(headers);
        synchronized (LOCK) {
            Account a = accounts.get(accId);
            if (stack == null || a == null || !a.registered) {
                return -1;
            }
            StackCall c = newCall(accId, remoteContact);
            callId = c.callId;
            c.incoming = true;
            c.remoteTalking = true;
            c.rdata = rdata;
        }
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    StackCall c = calls.get(callId);
                    if (c == null || c.state == DISCONNECTED) {
                        return;
                    }
                    c.state = INCOMING;
                }
                EarlyLockCallback early = earlyLockCallback;
                if (early != null) {
                    try {
                        early.on_create_early_lock();
                    } catch (Throwable t) {
                        Log.e(TAG, "early lock callback failed", t);
                    }
                }
                deliver(new Delivery() {
                    @Override
                    public void to(Callback cb) {
                        cb.on_incoming_call(accId, callId, rdata);
                    }
                });
            }
        }, 0);
        return callId;
    }

    /**
     * A MESSAGE outside any call (call id -1) from the server: on_pager with the sender's and the
     * receiving account's URIs, the content type and the body. Not delivered while no account of
     * the stack is registered (the server would not send it).
     */
    public static int pager(final String from, final String to, final String mimeType, final String body) {
        synchronized (LOCK) {
            boolean registered = false;
            for (Account a : accounts.values()) {
                registered |= a.registered;
            }
            if (!registered) {
                return PJ_EINVAL;
            }
        }
        return post(new Runnable() {
            @Override
            public void run() {
                deliver(new Delivery() {
                    @Override
                    public void to(Callback cb) {
                        cb.on_pager(-1, new pj_str_t(from), new pj_str_t(to), new pj_str_t(from),
                                new pj_str_t(mimeType), new pj_str_t(body));
                    }
                });
            }
        }, 0) ? PJ_SUCCESS : PJ_EINVAL;
    }

    /** The far end's BYE: DISCONNECTED with 200 "Normal call clearing". */
    public static int remote_bye(int callId) {
        return end(callId);
    }

    /** Whether the far end of the call talks (its signal level above zero). */
    public static int set_remote_talking(int callId, boolean talking) {
        synchronized (LOCK) {
            StackCall c = calls.get(callId);
            if (c == null) {
                return PJ_EINVAL;
            }
            c.remoteTalking = talking;
        }
        return PJ_SUCCESS;
    }

    // ---- conference bridge (no audio here) ----

    public static int conf_connect(int src, int dst) {
        return PJ_SUCCESS;
    }

    public static int conf_disconnect(int src, int dst) {
        return PJ_SUCCESS;
    }

    /**
     * Level heard on a call's conference port while its media is active: above zero while the far
     * end talks; outgoing calls always count as talking.
     */
    public static long conf_get_signal_level(int slot) {
        synchronized (LOCK) {
            for (StackCall c : calls.values()) {
                if (slot > 0 && c.confPort == slot && c.mediaStatus == 1 && c.state != DISCONNECTED) {
                    return (!c.incoming || c.remoteTalking) ? 128 : 0;
                }
            }
        }
        return 0;
    }

    public static int css_on_call_media_state(int callId) {
        return PJ_SUCCESS;
    }

    // ---- helpers and modules ----

    public static pj_str_t pj_str_copy(String s) {
        return new pj_str_t(s);
    }

    /** The header's value in the received request; empty when absent. */
    public static pj_str_t get_rx_data_header(pj_str_t name, SWIGTYPE_p_pjsip_rx_data rdata) {
        String value = (name == null || rdata == null) ? null : rdata.getHeader(name.toString());
        return new pj_str_t(value == null ? "" : value);
    }

    public static int mod_earlylock_init() {
        return PJ_SUCCESS;
    }

    public static void mod_earlylock_set_callback(EarlyLockCallback cb) {
        earlyLockCallback = cb;
    }

    // ---- the stack thread ----

    private static int end(final int callId) {
        synchronized (LOCK) {
            StackCall c = calls.get(callId);
            if (c == null || c.state == DISCONNECTED) {
                return PJ_EINVAL;
            }
        }
        runSteps(callId, Arrays.asList(new Step(DISCONNECTED, 200, "Normal call clearing")), 0);
        return PJ_SUCCESS;
    }

    /** A new call in the call table, under the next call id. The caller holds LOCK. */
    private static StackCall newCall(int accId, String remoteContact) {
        StackCall c = new StackCall();
        c.callId = nextCallId++;
        c.accId = accId;
        c.remoteContact = remoteContact;
        calls.put(c.callId, c);
        return c;
    }

    private static void deliverRegState(final int accId) {
        deliver(new Delivery() {
            @Override
            public void to(Callback cb) {
                cb.on_reg_state(accId);
            }
        });
    }

    /** Applies the steps one by one, the first after delay, the others a step delay apart. */
    private static void runSteps(final int callId, final List<Step> steps, long delay) {
        if (steps.isEmpty()) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (apply(callId, steps.get(0))) {
                    runSteps(callId, steps.subList(1, steps.size()), STEP_DELAY_MS);
                }
            }
        }, delay);
    }

    /** Updates the call's row and delivers the callback; false once the call is over or gone. */
    private static boolean apply(final int callId, Step step) {
        synchronized (LOCK) {
            StackCall c = calls.get(callId);
            if (c == null || c.state == DISCONNECTED) {
                return false;
            }
            if (step.state == MEDIA_ACTIVE) {
                c.mediaStatus = 1;
                c.confPort = callId + 1;
            } else {
                c.state = step.state;
                c.lastStatusCode = step.code;
                c.lastStatusComment = step.text;
                if (step.state == CONNECTING && c.connectStart == 0) {
                    c.connectStart = System.currentTimeMillis();
                }
                if (step.state == DISCONNECTED) {
                    c.mediaStatus = 0;
                    c.lastReasonCode = step.code;
                }
            }
        }
        if (step.state == MEDIA_ACTIVE) {
            deliver(new Delivery() {
                @Override
                public void to(Callback cb) {
                    cb.on_call_media_state(callId);
                }
            });
            return true;
        }
        deliver(new Delivery() {
            @Override
            public void to(Callback cb) {
                cb.on_call_state(callId, new pjsip_event());
            }
        });
        if (step.state == DISCONNECTED) {
            synchronized (LOCK) {
                calls.remove(callId);
            }
            return false;
        }
        return true;
    }

    private static void deliver(Delivery d) {
        for (Callback cb : new Callback[] { callback, monitor }) {
            if (cb != null) {
                try {
                    d.to(cb);
                } catch (Throwable t) {
                    Log.e(TAG, "callback failed", t);
                }
            }
        }
    }

    private static boolean post(final Runnable task, long delayMs) {
        ScheduledExecutorService s;
        synchronized (LOCK) {
            s = stack;
        }
        if (s == null) {
            return false;
        }
        try {
            s.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (Throwable t) {
                        Log.e(TAG, "stack task failed", t);
                    }
                }
            }, delayMs, TimeUnit.MILLISECONDS);
            return true;
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "stack stopped");
            return false;
        }
    }

    private static String reasonText(int code) {
        switch (code) {
            case 180: return "Ringing";
            case 200: return "OK";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 408: return "Request Timeout";
            case 480: return "Temporarily Unavailable";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 503: return "Service Unavailable";
            case 603: return "Decline";
            default: return "Error";
        }
    }
}
