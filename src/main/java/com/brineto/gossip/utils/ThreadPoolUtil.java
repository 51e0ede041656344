/*
 * Lazily creates a single shared holder for two executors: an unbounded cached pool and a
 * scheduled pool with 10 core threads. Each accessor creates its pool on first use. clear() shuts
 * both down and nulls them, so the next accessor call builds a new pool.
 */
package com.brineto.gossip.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ThreadPoolUtil {

    private static ThreadPoolUtil threadPool = null;

    private ThreadPoolUtil() {

    }

    public static ThreadPoolUtil getInstance() {
        // Interned string literals are the same object across the JVM, so this literal serves as a
        // process-wide lock.
        synchronized ("ThreadPool.getInstance") {
            if (null == threadPool) {
                threadPool = new ThreadPoolUtil();
            }
            return threadPool;
        }
    }

    private ScheduledExecutorService scheduled = null;
    private ExecutorService cached = null;

    public ExecutorService Cached() {
        synchronized ("ThreadPool.Cached") {
            if (null == cached) {
                cached = Executors.newCachedThreadPool();
            }
            return cached;
        }
    }

    public ScheduledExecutorService scheduled() {
        synchronized ("ThreadPool.Scheduled") {
            if (null == scheduled) {
                scheduled = Executors.newScheduledThreadPool(10);
            }
            return scheduled;
        }
    }

    /**
     * Calls the accessors, so a pool that was never used is created here and then shut down at
     * once.
     */
    public void clear() {
        Cached().shutdownNow();
        scheduled().shutdownNow();

        // Nulling the fields makes the next Cached() or scheduled() call create a fresh pool
        // instead of returning a shut-down one.
        cached = null;
        scheduled = null;
    }
}
