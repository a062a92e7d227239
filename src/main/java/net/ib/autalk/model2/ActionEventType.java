/*
 * The four event categories an ActionEvent carries in its type field.
 */
package net.ib.autalk.model2;

public enum ActionEventType {
    AE_SUCUESS,
    AT_FAILED,
    AT_MESSAGE,
    AT_ACTION,
}
