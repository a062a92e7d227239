package net.ib.autalk.api;

import android.app.ActivityManager;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Volley Manager.
 */
public class VolleyManager {

    private static RequestQueue requestQueue;

    private static ImageLoader imageLoader;

    /**
     * Returns instance of ImageLoader backed by a {@link BitmapCache}.
     *
     * @return instance of ImageLoader
     */
    public static synchronized ImageLoader getImageLoader(Context applicationContext) {
        if (imageLoader == null) {
            final int memClass = ((ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = 1024 * memClass / 8;
            imageLoader = new ImageLoader(getRequestQueue(applicationContext), new BitmapCache(cacheSize));
        }

        return imageLoader;
    }

    /**
     * Adds the specified request to the global queue, using the default TAG.
     */
    public static <T> void addToRequestQueue(Context context, Request<T> req) {
        // set the default tag if tag is empty
        final String DEFAULT_TAG = "VolleyPatterns";

        if (req.getTag() == null) {
            req.setTag(DEFAULT_TAG);
        }
        getRequestQueue(context).add(req);
    }

    /**
     * Returns the shared RequestQueue.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        return requestQueue;
    }

}
