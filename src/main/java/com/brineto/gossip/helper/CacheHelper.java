package com.brineto.gossip.helper;

import com.brineto.gossip.utils.App;
import com.talbetix.captechbuzz.model.images.ImageCacheManager;

import java.io.File;

/**
 * Empties the app's caches: the image caches, Volley's disk cache and the external cache
 * directory. Blocking; callers run it off the UI thread.
 */
public class CacheHelper {

    public static void clearCache() {
        try {
            ImageCacheManager.getInstance().clear();
        } catch (IllegalStateException e) {
            // The image cache was never initialised, so there is nothing in it.
        }
        // The directories stay, since Volley and the image cache keep writing into them.
        deleteContents(new File(App.get().getCacheDir(), "brineto"));
        deleteContents(App.get().getExternalCacheDir());
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteContents(f);
            }
            f.delete();
        }
    }
}
