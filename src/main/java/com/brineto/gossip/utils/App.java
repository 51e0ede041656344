/*
 * Sets a static self-reference in onCreate, so get() returns null until the application has been
 * created. onCreate also sets the server host, the Sprinkles database and the image cache before
 * any screen runs. Handlers are kept in a SparseArray by slot.
 */
package com.brineto.gossip.utils;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.SparseArray;

import com.brineto.gossip.consts.Consts;
import com.talbetix.captechbuzz.model.images.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.sprinkles.Sprinkles;

/**
 * The application: global context, open activities and the handlers screens register
 * (slot 0 MainActivity, slot 1 FeedPage).
 */
public class App extends Application {

    private static App instance;

    public List<Activity> activities = new ArrayList<Activity>();

    private final SparseArray<Handler> handlers = new SparseArray<Handler>();

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Consts.host = ServerUtil.getServerAddress(this);
        Sprinkles.init(this);
        // One eighth of the maximum heap, e.g. 32 MB for a 256 MB heap; the disk cache is 52428800
        // bytes.
        int memCache = (int) (Runtime.getRuntime().maxMemory() / 8);
        ImageCacheManager.getInstance().init(this, "images", memCache, 50 * 1024 * 1024,
                Bitmap.CompressFormat.PNG, 100);
    }

    /** The handler registered in the slot, or null. */
    public Handler getmHandler(int slot) {
        return handlers.get(slot);
    }

    public void setmHandler(Handler handler, int slot) {
        // A handler put into a taken slot replaces the earlier one.
        handlers.put(slot, handler);
    }
}
