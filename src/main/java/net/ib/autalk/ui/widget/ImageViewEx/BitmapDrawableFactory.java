/*
 * Decodes an encoded image byte array into a Bitmap and wraps it in a BitmapDrawable tied to the
 * context's resources, decoding without density scaling when no options are given.
 */
package net.ib.autalk.ui.widget.ImageViewEx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

public abstract class BitmapDrawableFactory {
    private static final String TAG = BitmapDrawableFactory.class.getSimpleName();

    public static BitmapDrawable createDrawable(byte[] data, Options opts, Context context) {
        // A null opts is replaced by fresh Options with inScaled off, so the pixels keep their
        // encoded size.
        if (opts == null) {
            Log.v(TAG, "opts is null, initializing without scaling");
            opts = new Options();
            opts.inScaled = false;
        }
        // data must be non-null; bytes that cannot be decoded give a null bitmap, which is still
        // wrapped.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
