/*
 * Runnable that hands a Drawable to an ImageViewEx. setDrawable stores it under a lock, and run
 * applies it to the view or logs an abort when it is null.
 */
package net.ib.autalk.ui.widget.ImageViewEx;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

class DrawableSetter implements Runnable {

    private Drawable drawable;
    /**
     * Guards drawable, so a store made on one thread and a later run on another see a consistent
     * value.
     */
    private Object lock = new Object();
    /**
     * Must be assigned before run executes, because run uses it without a check.
     */
    ImageViewEx view;

    final void setDrawable(Drawable drawable) {
        synchronized (lock) {
            this.drawable = drawable;
        }
    }

    public void run() {
        synchronized (lock) {
            if (drawable == null) {
                Log.v(ImageViewEx.TAG, "Loading the Drawable has been aborted");
            } else {
                view.setImageDrawable(drawable);
                // Measuring with 0,0 (unspecified size) and then requesting layout lets the view
                // resize to the new drawable.
                view.measure(0, 0);
                view.requestLayout();
                // Starts frame animation when the drawable now set is an AnimationDrawable; for
                // any other type the cast throws and the exception is ignored.
                try {
                    ((AnimationDrawable) view.getDrawable()).start();
                } catch (Exception ignored) {}
            }
        }
    }
}
