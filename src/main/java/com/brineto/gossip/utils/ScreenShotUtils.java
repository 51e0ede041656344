package com.brineto.gossip.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Snapshots of views saved as PNG files for sharing, in the app's (external, else internal)
 * cache directory.
 */
public class ScreenShotUtils {

    /** Draws the view into a bitmap; a view not laid out yet is measured at its wanted size first. */
    public static Bitmap getBitmapFromView(View view) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        if (view.getWidth() == 0 || view.getHeight() == 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Saves the bitmap under fileName and returns its path, or null. */
    public static String saveFile(Context context, Bitmap bitmap, String fileName) {
        if (bitmap == null) return null;
        File file = getFileByName(context, fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    public static File getFileByName(Context context, String fileName) {
        Context c = context != null ? context : App.get();
        File dir = c.getExternalCacheDir();
        if (dir == null) dir = c.getCacheDir();
        return new File(dir, fileName);
    }
}
