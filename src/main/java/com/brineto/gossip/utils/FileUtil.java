package com.brineto.gossip.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * File and download helpers; the blocking ones run on worker threads.
 */
public class FileUtil {

    /** Downloads and decodes an image; null on any failure. */
    public static Bitmap getBitmapFromUrl(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            InputStream in = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Writes the bitmap as a JPEG into the app's (external, else internal) cache directory and
     * returns the file's path, or null when there is no bitmap or writing fails. The bitmap is
     * recycled afterwards when recycle is set.
     */
    public static String saveImage(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) return null;
        File dir = App.get().getExternalCacheDir();
        if (dir == null) dir = App.get().getCacheDir();
        File file = new File(dir, "img_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            if (recycle) bitmap.recycle();
        }
    }

    /** Deletes a file, or a directory with everything in it. */
    public static void recursionDeleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                recursionDeleteFile(child);
            }
        }
        file.delete();
    }
}
