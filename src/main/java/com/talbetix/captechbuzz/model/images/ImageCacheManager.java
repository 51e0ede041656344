package com.talbetix.captechbuzz.model.images;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;

/**
 * Singleton style cache manager for image caching. Allows use of memory/disk Lru cache
 */
public class ImageCacheManager
{
    private static ImageCacheManager mInstance;
    private static Context mContext;
    private ImageLoader.ImageCache mDiskImageCache;
    private ImageLoader.ImageCache mMemoryImageCache;
    private static final String IMAGE_CACHE_PREF = "image_cache_pref";
    private SharedPreferences mPrefs;

    /**
     * Lazily creates the single instance. The caches stay null until init runs, and every cache
     * method then reports that as an IllegalStateException.
     */
    public static ImageCacheManager getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new ImageCacheManager();
        }
        return mInstance;
    }

    //initialize image cache
    public void init(Context context, String uniqueName, int maxMemCache, int maxDiskCache, Bitmap.CompressFormat compressFormat, int quality)
    {
        // The context is held in a static field for as long as the class stays loaded.
        mContext = context;
        mDiskImageCache = new DiskLruImageCache(context, uniqueName, maxDiskCache, compressFormat, quality);
        mMemoryImageCache = new BitmapLruImageCache(maxMemCache);
        mPrefs = mContext.getSharedPreferences(IMAGE_CACHE_PREF, Context.MODE_PRIVATE);
    }

    //try and get bitmap out of memory cache and then disk cache
    public Bitmap getBitmap(String url)
    {
        Bitmap result = null;
        if (url == null) return null;
        try
        {
            //get bitmap from memory cache if avaliable
            result = mMemoryImageCache.getBitmap(createKey(url));

            //if not avaliable check the disk cache
            if (result == null)
            {
                result = mDiskImageCache.getBitmap(createKey(url));

                //if avaliable on disk go ahead and push to memory cache as well
                if (result != null) putBitmap(url, result);
            }
        }
        catch(NullPointerException e)
        {
            // Any NullPointerException in the lookup, including one raised inside a cache
            // implementation, is reported as an uninitialized cache.
            throw new IllegalStateException("Cache Not initialized");
        }
        return result;
    }

    public void putBitmap(String url, Bitmap bitmap)
    {
        try
        {
            //put bitmap in memory cache
            mMemoryImageCache.putBitmap(createKey(url), bitmap);

            //place on disk cache if it isn't already
            if (!((DiskLruImageCache)mDiskImageCache).containsKey(createKey(url)))
                mDiskImageCache.putBitmap(createKey(url), bitmap);
        }
        catch(NullPointerException e)
        {
            // A null url also ends up here, because createKey dereferences it.
            throw new IllegalStateException("Disk Cache Not initialized");
        }
    }

    //try and get bitmap out of memory cache and then disk cache
    //only retrieve a bitmap if expiration time is in future
    public Bitmap getBitmapWithExpiration(String url)
    {
        Bitmap result = null;
        if (url == null) return null;
        try
        {
            //look at shared preferences and determine if it expired
            long expirationDate = mPrefs.getLong(createKey(url), 0);
            // Expirations are absolute epoch milliseconds. A url never stored through
            // putBitmapWithExpiration reads back 0, so it counts as expired and null is returned
            // even if the bitmap is cached.
            if (expirationDate > System.currentTimeMillis())
            {
                //get bitmap from memory cache if avaliable
                result = mMemoryImageCache.getBitmap(createKey(url));

                //if not avaliable check the disk cache
                if (result == null)
                {
                    // A disk hit is copied to memory through putBitmap, which leaves the stored
                    // expiration unchanged.
                    result = mDiskImageCache.getBitmap(createKey(url));

                    //if avaliable on disk go ahead and push to memory cache as well
                    if (result != null) putBitmap(url, result);
                }
            }
        }
        catch(NullPointerException e)
        {
            throw new IllegalStateException("Cache Not initialized");
        }
        return result;
    }

    /**
     * The expiration and both cached bitmaps are overwritten. apply writes the preference
     * asynchronously.
     */
    public void putBitmapWithExpiration(String url, Bitmap bitmap, long expirationDate)
    {
        try
        {
            //push expiration date to shared prefs .apply must be called to commit
            mPrefs.edit().putLong(createKey(url), expirationDate).apply();

            //place on memory cache, replacing an older bitmap
            mMemoryImageCache.putBitmap(createKey(url), bitmap);

            //place on disk cache, replacing an older file
            mDiskImageCache.putBitmap(createKey(url), bitmap);
        }
        catch(NullPointerException e)
        {
            throw new IllegalStateException("Disk Cache Not initialized");
        }
    }

    /**
     * Empties both caches. Expiration entries in shared preferences are not removed.
     */
    public void clear()
    {
        try
        {
            ((BitmapLruImageCache)mMemoryImageCache).evictAll();
            ((DiskLruImageCache) mDiskImageCache).clearCache();
        }
        catch(NullPointerException e)
        {
            throw new IllegalStateException("Disk Cache Not initialized");
        }
    }

    //cache key derived from the url's hash code
    private String createKey(String url)
    {
        // Two urls with equal hash codes share one cache entry and one expiration. For example,
        // "Aa" and "BB" both give key "2112". Negative hashes give keys with a leading minus sign.
        return  String.valueOf(url.hashCode());
    }
}
