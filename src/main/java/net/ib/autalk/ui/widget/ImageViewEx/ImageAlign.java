/*
 * Two alignment choices for the image view: NONE and TOP.
 */
package net.ib.autalk.ui.widget.ImageViewEx;

public enum ImageAlign {
    NONE, TOP;
}
