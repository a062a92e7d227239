/*
 * Result hook for a sync: a success flag plus a message, such as an insert count or error text.
 */
package net.ib.autalk.utils;

public interface SyncCallback {
    void onResult(boolean result, String message);
}
