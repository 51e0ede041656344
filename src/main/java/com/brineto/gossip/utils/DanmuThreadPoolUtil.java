package com.brineto.gossip.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * One scheduled executor per key (a News whose danmus are playing), shut down by
 * clearScheduledExecutor when the news leaves the screen.
 */
public class DanmuThreadPoolUtil {

    private static DanmuThreadPoolUtil threadPool = null;

    private DanmuThreadPoolUtil() {

    }

    public static DanmuThreadPoolUtil getInstance() {
        synchronized ("DanmuThreadPool.getInstance") {
            if (null == threadPool) {
                threadPool = new DanmuThreadPoolUtil();
            }
            return threadPool;
        }
    }

    private final Map<Object, ScheduledExecutorService> scheduled = new HashMap<Object, ScheduledExecutorService>();

    /** The executor of the key, created on first use. */
    public synchronized ScheduledExecutorService getScheduledExecutor(Object key) {
        ScheduledExecutorService executor = scheduled.get(key);
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor();
            scheduled.put(key, executor);
        }
        return executor;
    }

    /** Stops and forgets the executors of the given keys. */
    public synchronized void clearScheduledExecutor(Object... keys) {
        for (Object key : keys) {
            ScheduledExecutorService executor = scheduled.remove(key);
            if (executor != null) {
                executor.shutdownNow();
            }
        }
    }
}
