/*
 * Stores bitmaps for Volley's ImageLoader as compressed files, one per key and named by the key,
 * in a folder under the app's external cache directory, or under the internal one when there is
 * none. A read touches the file's modification time. Each write then trims the folder, deleting
 * the files with the oldest modification times until the total length fits maxSize. All public
 * methods are synchronized on the instance.
 */
package com.talbetix.captechbuzz.model.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Disk cache of bitmaps: one compressed file per key in the cache directory uniqueName. When the
 * files exceed maxSize bytes, the least recently used ones are deleted.
 */
public class DiskLruImageCache implements ImageLoader.ImageCache
{
    private final File mDir;
    private final int mMaxSize;
    private final Bitmap.CompressFormat mCompressFormat;
    private final int mQuality;

    public DiskLruImageCache(Context context, String uniqueName, int maxSize,
                             Bitmap.CompressFormat compressFormat, int quality)
    {
        File root = context.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, so the internal
        // cache is used instead.
        if (root == null) root = context.getCacheDir();
        mDir = new File(root, uniqueName);
        mDir.mkdirs();
        mMaxSize = maxSize;
        mCompressFormat = compressFormat;
        mQuality = quality;
    }

    @Override
    public synchronized Bitmap getBitmap(String key)
    {
        File file = new File(mDir, key);
        if (!file.exists()) return null;
        // Refreshing the modification time makes a read count as recent use, which trim relies on
        // for its least-recently-used order.
        file.setLastModified(System.currentTimeMillis());
        return BitmapFactory.decodeFile(file.getPath());
    }

    @Override
    public synchronized void putBitmap(String key, Bitmap bitmap)
    {
        if (bitmap == null) return;
        // Recreates the folder in case it was removed after construction.
        mDir.mkdirs();
        File file = new File(mDir, key);
        try
        {
            FileOutputStream out = new FileOutputStream(file);
            boolean written;
            try
            {
                written = bitmap.compress(mCompressFormat, mQuality, out);
            }
            finally
            {
                out.close();
            }
            // A failed compress can leave a partial file, so it is deleted rather than read back
            // later.
            if (!written) file.delete();
        }
        catch (IOException e)
        {
            file.delete();
        }
        trim();
    }

    public synchronized boolean containsKey(String key)
    {
        return new File(mDir, key).exists();
    }

    public synchronized void clearCache()
    {
        File[] files = mDir.listFiles();
        if (files == null) return;
        for (File f : files) f.delete();
    }

    //delete least recently used files until the total fits maxSize
    private void trim()
    {
        File[] files = mDir.listFiles();
        if (files == null) return;
        long total = 0;
        for (File f : files) total += f.length();
        if (total <= mMaxSize) return;
        Arrays.sort(files, new Comparator<File>()
        {
            @Override
            public int compare(File a, File b)
            {
                // Compares by sign instead of casting the long difference to int, so large time
                // gaps cannot overflow.
                long d = a.lastModified() - b.lastModified();
                return d < 0 ? -1 : (d > 0 ? 1 : 0);
            }
        });
        for (File f : files)
        {
            // Files are sorted oldest first. For example, with maxSize 100 and files of 60
            // (oldest), 50 and 30 bytes totalling 140, only the 60-byte file is deleted, leaving
            // 80.
            if (total <= mMaxSize) break;
            total -= f.length();
            f.delete();
        }
    }
}
