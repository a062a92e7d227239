/*
 * Three scroll direction constants: NONE, HORIZONTAL and VERTICAL.
 */
package net.ib.autalk.ui.widget.ImageViewEx;

public enum ScrollDirection {
    NONE, HORIZONTAL, VERTICAL;
}
