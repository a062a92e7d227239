/*
 * Event object with a category, an action and an optional payload. The three-argument constructor
 * delegates to the two-argument one and then sets obj, which otherwise stays null.
 */
package net.ib.autalk.model2;

public class ActionEvent {

    public ActionEventType type;
    public ActionType action;
    public Object obj;

    public ActionEvent(ActionEventType type, ActionType action) {
        this.type = type;
        this.action = action;
    }

    public ActionEvent(ActionEventType type, ActionType action, Object obj) {
        this(type, action);
        this.obj = obj;
    }

    @Override
    public String toString() {
        return "ActionEvent{" +
                "type=" + type +
                ", action=" + action +
                ", obj=" + obj +
                '}';
    }
}
