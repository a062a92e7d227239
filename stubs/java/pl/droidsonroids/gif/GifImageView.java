package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Plain stand-in for android-gif-drawable's GifImageView: the served renderer is native code for
 * Android devices only and cannot load here, so this is an ImageView that shows its drawable still.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
