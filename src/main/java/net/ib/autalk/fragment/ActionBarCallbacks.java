package net.ib.autalk.fragment;

/**
 * Declares no members beyond those of b_2.
 */
public interface ActionBarCallbacks extends android.support.v7.b.b_2 {
}
