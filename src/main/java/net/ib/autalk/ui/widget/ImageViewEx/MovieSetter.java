/*
 * Runnable that switches an ImageViewEx to play a Movie. setMovie stores it under a lock, and run
 * resets the view, installs the movie and starts it, or logs an abort when none was set.
 */
package net.ib.autalk.ui.widget.ImageViewEx;

import android.graphics.Movie;
import android.util.Log;

class MovieSetter implements Runnable {

    private Movie movie;
    private Object lock = new Object();
    ImageViewEx view;

    final void setMovie(Movie movie) {
        synchronized (lock) {
            this.movie = movie;
        }
    }

    public void run() {
        synchronized (lock) {
            if (movie == null) {
                Log.v(ImageViewEx.TAG, "Loading the GIF has been aborted");
            } else {
                // The view is reset first, and the drawable is cleared before the movie is
                // assigned, so no earlier drawable is left set when startMovie runs.
                view.resetImage();
                view.mode = 2;
                view.setImageDrawable(null);
                view.movie = movie;
                // Remeasures with unspecified size and requests layout, so the view can size
                // itself to the movie.
                view.measure(0, 0);
                view.requestLayout();
                view.startMovie();
            }
        }
    }
}
