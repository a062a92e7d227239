/*
 * Loads image files as bitmaps for display. decodeScaled picks a power-of-two sample size from the
 * file's bounds and a density-based target size. loadRotatedBitmap then reads the EXIF orientation
 * and, through exifToDegrees and rotateBitmap, turns the pixels upright. Failures are caught
 * inside these methods, so callers get either a bitmap or null instead of an exception.
 */
package net.ib.autalk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.TypedValue;

public class BitmapUtils {
    /**
     * Maps the three EXIF rotation tags to degrees; normal, mirrored, transposed or unknown values
     * all give 0.
     */
    public static int exifToDegrees(int orientation) {
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) return 90;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) return 180;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        return 0;
    }
    public static Bitmap loadRotatedBitmap(Context context, String imageFullPath, boolean isThumbnail) {
        Bitmap imageBitmap = null;
        try {
            imageBitmap = BitmapUtils.decodeScaled(context, imageFullPath, isThumbnail);
            // exif interface
            ExifInterface ei = new ExifInterface(imageFullPath);
            // When the orientation tag is missing, it defaults to normal, which gives 0 degrees
            // and no rotation.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            imageBitmap = rotateBitmap(imageBitmap, BitmapUtils.exifToDegrees(orientation));
        } catch (OutOfMemoryError ome) {
            ome.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns whatever was obtained before a failure: null when decoding fails, or the
        // unrotated bitmap when reading EXIF throws.
        return imageBitmap;
    }
    /**
     * Rotates the bitmap about its centre. Whenever a new bitmap is produced, the source is
     * recycled, so callers must use only the returned bitmap. Zero degrees, a null source or an
     * OutOfMemoryError return the source unchanged.
     */
    public static Bitmap rotateBitmap(Bitmap source, int degree) {
        if (degree != 0 && source != null) {
            Matrix matrix = new Matrix();
            matrix.setRotate(degree, (float) source.getWidth() / 2, (float) source.getHeight() / 2);
            try {
                // Filtering smooths the resampling; createBitmap sizes the result to the rotated
                // bounds, so 90 or 270 degrees swaps width and height.
                Bitmap rotatedBitmap  = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                if (source != rotatedBitmap) {
                    source.recycle();
                    source = rotatedBitmap;
                }
            } catch (OutOfMemoryError ome) {
            }
        }
        return source;
    }
    public static Bitmap decodeScaled(Context context, String imagePath, boolean isThumbnail) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // Bounds-only decode: this fills outWidth and outHeight without allocating pixels.
            BitmapFactory.decodeFile(imagePath, options);

            // Target edge length in pixels: 50dp for thumbnails or 160dp otherwise, for example
            // 480 px for 160dp at density 3.
            final int REQUIRED_SIZE = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, isThumbnail ? 50 : 160, context.getResources().getDisplayMetrics());
            int scale = 1;
            // Doubles scale while halving once more keeps both edges at or above the target.
            // Example, 4000x3000 with a target of 480: the checks 2000/1500 and 1000/750 pass,
            // giving scale 4; then 500/375 fails on height, so the image decodes near 1000x750.
            while (options.outWidth / scale / 2 >= REQUIRED_SIZE
                    && options.outHeight / scale / 2 >= REQUIRED_SIZE) {
                scale *= 2;
            }

            // Uses fresh Options so the real decode is not bounds-only; inSampleSize subsamples by
            // the chosen power of two.
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;

            bitmap = BitmapFactory.decodeFile(imagePath, o2);

        } catch (Throwable e) {
            e.printStackTrace();
            // Any Throwable, including OutOfMemoryError, yields null.
            bitmap = null;
        }
        return bitmap;
    }
}
