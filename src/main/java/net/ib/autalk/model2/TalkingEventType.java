/*
 * The three kinds of TalkingEvent: a call, a call error and a notice.
 */
package net.ib.autalk.model2;

public enum TalkingEventType {
    CALL,
    CALL_ERROR,
    NOTICE,
}
