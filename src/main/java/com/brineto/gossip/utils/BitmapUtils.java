package com.brineto.gossip.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

/**
 * Decoding of local image files, sampled down to save memory. Unreadable files give null.
 */
public class BitmapUtils {

    /** Decodes the file with the largest power-of-two sample size that keeps it at least reqWidth x reqHeight. */
    public static Bitmap getSampledBitmap(String path, int reqWidth, int reqHeight) {
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Decodes the file, sampled down to the screen size when fitScreen is set. */
    public static Bitmap loadBitmap(String path, boolean fitScreen) {
        if (path == null) return null;
        if (!fitScreen) return BitmapFactory.decodeFile(path);
        DisplayMetrics dm = App.get().getResources().getDisplayMetrics();
        return getSampledBitmap(path, dm.widthPixels, dm.heightPixels);
    }
}
