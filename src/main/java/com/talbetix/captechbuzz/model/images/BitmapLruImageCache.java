/*
 * Holds decoded images in memory for Volley's ImageLoader, keyed by URL, and evicts the least
 * recently used entries first.
 */
package com.talbetix.captechbuzz.model.images;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of bitmaps, bounded by their total byte count.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache
{
    public BitmapLruImageCache(int maxSize)
    {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value)
    {
        // Sizes entries in bytes, so maxSize is a byte budget.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url)
    {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap)
    {
        put(url, bitmap);
    }
}
