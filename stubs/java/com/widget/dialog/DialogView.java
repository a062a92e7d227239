package com.widget.dialog;

/**
 * Stand-in for the confirm-dialog library's view of a shown dialog, handed to DialogCallback; the
 * app reads nothing from it.
 */
public class DialogView {
}
