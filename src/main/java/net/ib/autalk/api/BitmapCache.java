/*
 * Volley image cache that keeps decoded bitmaps by URL in an LRU map. Both the capacity and each
 * entry's size are counted in kilobytes, so eviction starts once the total kilobytes pass the
 * limit.
 */
package net.ib.autalk.api;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Bitmap memory cache used by the ImageLoader.
 */
public class BitmapCache extends LruCache implements ImageLoader.ImageCache {

    public BitmapCache() {
        this(getDefaultCacheSize());
    }

    public BitmapCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    /**
     * If is memory cache problem, try lower cacheSize.
     */
    public static int getDefaultCacheSize() {
        // The maximum heap is turned into KB, and one eighth is kept. A 64 MB heap gives 65536 KB,
        // so the cache holds 8192 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        return maxMemory / 8;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return (Bitmap) get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    @Override
    protected int sizeOf(Object key, Object value) {
        return getBitmapSize((String) key, (Bitmap) value);
    }

    protected int getBitmapSize(String url, Bitmap bitmap) {
        // An entry's weight is row bytes times height, divided by 1024. A 100x100 ARGB_8888 bitmap
        // gives 400*100/1024 = 39 KB. Integer division counts a bitmap under 1 KB as 0.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

}
