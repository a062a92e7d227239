package net.ib.autalk.fragment;

/**
 * Declares no members beyond those of ActionMode.Callback.
 */
public interface ActionBarCallbacks extends android.support.v7.view.ActionMode.Callback {
}
