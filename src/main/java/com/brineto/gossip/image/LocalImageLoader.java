package com.brineto.gossip.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads thumbnails of local image files off the main thread, sampled down to the requested size,
 * and keeps them in a memory cache keyed by path.
 */
public class LocalImageLoader {
    /** Decode size used while the target view has not been measured yet. */
    private static final int DEFAULT_SIZE = 200;
    private static LocalImageLoader instance;

    public interface ImageCallBack {
        /** Called on the UI thread; bitmap is null when the file could not be decoded. */
        void onImageLoader(Bitmap bitmap, String path);
    }

    private final LruCache<String, Bitmap> cache;
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LocalImageLoader() {
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    public static synchronized LocalImageLoader getInstance() {
        if (instance == null) {
            instance = new LocalImageLoader();
        }
        return instance;
    }

    /**
     * Returns the cached thumbnail of path, or null after starting a background decode whose
     * result goes to callBack.
     */
    public Bitmap loadImage(final String path, Point size, final ImageCallBack callBack) {
        Bitmap bitmap = cache.get(path);
        if (bitmap != null) {
            return bitmap;
        }
        final int width = size != null && size.x > 0 ? size.x : DEFAULT_SIZE;
        final int height = size != null && size.y > 0 ? size.y : DEFAULT_SIZE;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bm = decode(path, width, height);
                if (bm != null) {
                    cache.put(path, bm);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callBack != null) {
                            callBack.onImageLoader(bm, path);
                        }
                    }
                });
            }
        });
        return null;
    }

    private static Bitmap decode(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
