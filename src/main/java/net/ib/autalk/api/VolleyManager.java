package net.ib.autalk.api;

import android.app.ActivityManager;
import android.content.Context;

import com.android.volley.o;
import com.android.volley.q;
import com.android.volley.toolbox.l;
import com.android.volley.toolbox.s;

/**
 * Volley Manager.
 */
public class VolleyManager {

    private static q requestQueue;

    private static l imageLoader;

    /**
     * Returns instance of ImageLoader backed by a {@link BitmapCache}.
     *
     * @return instance of ImageLoader
     */
    public static synchronized l getImageLoader(Context applicationContext) {
        if (imageLoader == null) {
            final int memClass = ((ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = 1024 * 1024 * memClass / 8;
            imageLoader = new l(getRequestQueue(applicationContext), new BitmapCache(cacheSize));
        }

        return imageLoader;
    }

    /**
     * Adds the specified request to the global queue, using the default TAG.
     */
    public static <T> void addToRequestQueue(Context context, o<T> req) {
        // set the default tag if tag is empty
        final String DEFAULT_TAG = "VolleyPatterns";

        if (req.b() == null) {
            req.a((Object) DEFAULT_TAG);
        }
        getRequestQueue(context).a(req);
    }

    /**
     * Returns the shared RequestQueue.
     */
    public static synchronized q getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = s.a(context);
        }

        return requestQueue;
    }

}
