package com.brineto.gossip.image;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks on the shared thread pool, so they do not queue behind other tasks.
 */
public class TaskUtil {

    @SafeVarargs
    public static <T> void execute(AsyncTask<T, ?, ?> task, T... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
