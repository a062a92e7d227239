package net.ib.autalk.ui.widget.ImageViewEx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that can also play a Movie (an animated GIF). MovieSetter switches it to movie mode;
 * in that mode the view takes the movie's size and draws its frames, scaled to fit and centred.
 */
public class ImageViewEx extends ImageView {
    static final String TAG = ImageViewEx.class.getSimpleName();

    /** 0: the ImageView's own drawable is shown, 2: movie is played. */
    int mode;
    Movie movie;
    /** Uptime at which the running movie started, 0 while it is not playing. */
    private long movieStart;

    public ImageViewEx(Context context) {
        super(context);
    }

    public ImageViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stops and forgets the movie, so the view falls back to its drawable.
     */
    void resetImage() {
        mode = 0;
        movie = null;
        movieStart = 0;
        invalidate();
    }

    /**
     * Plays the movie from its first frame, looping until resetImage.
     */
    void startMovie() {
        if (movie == null) {
            return;
        }
        // Movie frames are drawn on a software canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        movieStart = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mode == 2 && movie != null) {
            int width = movie.width() + getPaddingLeft() + getPaddingRight();
            int height = movie.height() + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mode != 2 || movie == null) {
            super.onDraw(canvas);
            return;
        }

        // A movie without a duration (a single frame) stays on time 0.
        int duration = movie.duration();
        int time = 0;
        if (movieStart != 0 && duration > 0) {
            time = (int) ((SystemClock.uptimeMillis() - movieStart) % duration);
        }
        movie.setTime(time);

        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (movie.width() > 0 && movie.height() > 0 && availableWidth > 0 && availableHeight > 0) {
            float scale = Math.min((float) availableWidth / movie.width(), (float) availableHeight / movie.height());
            canvas.save();
            canvas.translate(getPaddingLeft() + (availableWidth - movie.width() * scale) / 2f,
                    getPaddingTop() + (availableHeight - movie.height() * scale) / 2f);
            canvas.scale(scale, scale);
            movie.draw(canvas, 0, 0);
            canvas.restore();
        }

        if (movieStart != 0 && duration > 0) {
            invalidate();
        }
    }
}
