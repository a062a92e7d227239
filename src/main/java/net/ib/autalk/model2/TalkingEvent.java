/*
 * Event object pairing a TalkingEventType with an untyped payload; toString renders both for
 * logging.
 */
package net.ib.autalk.model2;

public class TalkingEvent {

    public TalkingEventType action;
    public Object obj;

    public TalkingEvent(TalkingEventType action, Object obj) {
        this.action = action;
        this.obj = obj;
    }

    @Override
    public String toString() {
        return "TalkingEvent{" +
                " action=" + action +
                ", obj=" + obj +
                '}';
    }
}
